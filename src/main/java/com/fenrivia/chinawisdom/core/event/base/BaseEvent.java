/*
 * Defines integer event codes and one static helper that wraps a code and an optional payload in
 * an EventEntity and posts it on the default EventBus. Senders call sendEvent with one of these
 * constants, and subscribers registered on that same default bus receive every EventEntity and
 * must branch on its code to pick out the events they care about. Each constant has a distinct
 * value between 1002 and 1036.
 */
package com.fenrivia.chinawisdom.core.event.base;

import com.fenrivia.chinawisdom.core.event.entity.EventEntity;

import org.greenrobot.eventbus.EventBus;

/**
 * The constants are not listed in numeric order (1009 comes first, and 1010 follows 1002), so look
 * a code up by name rather than by position before choosing a new value.
 */
public class BaseEvent {

    /** 事件码：关闭h5 */
    public static final int EVENT_CLOSE_H5 = 1009;
    /** 事件码：请求录音权限 */
    public static final int EVENT_REQUEST_RECORD_PERMISSION = 1008;
    /** 事件码：添加记录成功-测试用 */
    public static final int EVENT_ADD_RECORD_SUCCESS_TEST = 1007;
    /** 事件码：添加记录成功 */
    public static final int EVENT_ADD_RECORD_SUCCESS = 1006;
    /** 事件码：录音结束 */
    public static final int EVENT_RECORD_FINISH = 1005;
    /** 事件码：更新区号 */
    public static final int EVENT_UPDATE_DIAL_CODE = 1004;
    /** 事件码：登出 */
    public static final int EVENT_LOGOUT = 1003;
    /** 事件码：登录成功 */
    public static final int EVENT_LOGIN_SUCCESS = 1002;
    /** 事件码：下载文档 */
    public static final int EVENT_DOWN_DOCX = 1010;
    /** 事件码：删除用户 */
    public static final int EVENT_DELETE_USER = 1011;
    /** 事件码：首次绑定设备 */
    public static final int EVENT_BINE_DEVICE_FIRST = 1012;
    /** 事件码：绑定成功 */
    public static final int EVENT_BIND_SUCCESS = 1013;
    /** 事件码：解绑成功 */
    public static final int EVENT_UNBIND_SUCCESS = 1014;
    /** 事件码：文件正在移动 */
    public static final int EVENT_FILE_MOVING = 1015;
    /** 事件码：更新会议列表 */
    public static final int EVENT_UPDATE_MEETING_LIST = 1016;
    /** 事件码：更新设备信息*/
    public static final int EVENT_UPDATE_DEVICE_MSG = 1017;
    /** 事件码：更新设备列表 */
    public static final int EVENT_UPDATE_DEVICE_LIST = 1018;
    /** 事件码：开始录音 */
    public static final int EVENT_START_RECORD = 1019;
    /** 事件码：停止录音 */
    public static final int EVENT_STOP_RECORD = 1020;
    /** 事件码：设备绑定成功 */
    public static final int EVENT_DEVICE_BIND_SUCCESS = 1021;
    /** 事件码：开启服务 */
    public static final int EVENT_START_SERVICE = 1022;
    /** 事件码：重新绑定设备 */
    public static final int EVENT_DEVICE_REBIND = 1023;
    public static final int EVENT_SW = 1024;
    public static final int EVENT_SW_SUCCESS = 1025;
    /** 事件码：录音上传成功 */
    public static final int EVENT_RECORD_UPLOAD_SUCCESS = 1026;
    /** 事件码：同步文件进度 */
    public static final int EVENT_SYNC_FILE_PRO = 1027;
    /** 事件码：设备开始录音 */
    public static final int EVENT_DEVICE_RECORD_START = 1028;
    /** 事件码：设备录音结束 */
    public static final int EVENT_DEVICE_RECORD_STOP = 1029;
    /** 事件码：设备录音暂停 */
    public static final int EVENT_DEVICE_RECORD_PAUSE = 1030;
    /** 事件码：更新主页设备搜索 */
    public static final int EVENT_HOME_UPDATE_DEVICE_SEARCH = 1031;
    /** 事件码：更新首页view1内容 */
    public static final int EVENT_UPDATE_HOME_VIEW1_LIST = 1032;
    /**  事件码：上传媒体文件 */
    public static final int EVENT_UPLOAD_MEDIA = 1033;
    /** 事件码：打开WebView */
    public static final int EVENT_OPEN_WEB_VIEW = 1034;
    /**  事件码：文件正在移动2 */
    public static final int EVENT_FILE_MOVING_2 = 1035;
    /**  事件码：发送消息到h5页面 */
    public static final int EVENT_SEND_MSG_TO_H5 = 1036;

    /**
     * A fresh EventEntity is built on every call, so posts never share an entity; data is stored
     * as given, including null, and the receiver must know which payload type goes with each code.
     */
    public static void sendEvent(int code, Object data) {
        EventEntity entity = new EventEntity();
        entity.setCode(code);
        entity.setData(data);
        // Only subscribers registered with EventBus.getDefault() receive this, and on which thread
        // they run depends on each subscriber's declared thread mode.
        EventBus.getDefault().post(entity);
    }

}
