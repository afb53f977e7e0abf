/*
 * Base view that registers with the default EventBus in either constructor and unregisters in
 * onDestroy. Each posted EventEntity arrives on the main thread at onMoonEvent, which unpacks code
 * and data into onMainEvent, an empty hook for subclasses.
 */
package com.fenrivia.chinawisdom.ui.base;

import android.app.Activity;
import android.view.View;

import com.syvivel.common.base.ui.BaseView;
import com.fenrivia.chinawisdom.core.event.entity.EventEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppView extends BaseView {
    public BaseAppView(Activity activity) {
        super(activity);
        EventBus.getDefault().register(this);
    }

    /**
     * Like the one-argument constructor, this registers too, so a view built either way must reach
     * onDestroy to leave the bus.
     */
    public BaseAppView(Activity activity, View rootView) {
        super(activity, rootView);
        EventBus.getDefault().register(this);
    }

    /**
     * 在主线程中响应EventBus，不保存线程
     * @param eventEntity 事件实体
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(EventEntity eventEntity) {
        onMainEvent(eventEntity.getCode(), eventEntity.getData());
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }



    /**
     * 接收主线程的eventbus
     */
    public void onMainEvent(int code, Object data) {

    }
}
