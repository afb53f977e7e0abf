/*
 * Static helpers that broadcast user-account events through BaseEvent.sendEvent, each with its own
 * fixed integer code. Every helper passes 0 as the payload except updateDialCode, which forwards
 * the object it is given. Receivers can tell these events apart only by those codes.
 */
package com.fenrivia.chinawisdom.module;

import com.fenrivia.chinawisdom.core.event.base.BaseEvent;

public class UserEvent extends BaseEvent {

    /**
     * 发送登录成功事件
     */
    public static void loginSuccess() {
        sendEvent(1002, 0);
    }

    /**
     * 发送登出事件
     */
    public static void logout() {
        sendEvent(1003, 0);
    }

    /**
     * 发送更新拨码事件
     * 
     * @param loginRes 事件数据
     */
    public static void updateDialCode(Object loginRes) {
        sendEvent(1004, loginRes);
    }

    /**
     * 发送删除事件
     */
    public static void sendDelete() {
        sendEvent(1011, 0);
    }

    /**
     * 发送解绑成功事件
     */
    public static void unbindSuccess() {
        sendEvent(1014, 0);
    }
}
