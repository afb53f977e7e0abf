/*
 * Base presenter that puts itself on the default EventBus when built and takes itself off in
 * onDestroy. Each posted EventEntity reaches onMoonEvent on the main thread, which splits it into
 * code and data for onMainEvent; subclasses override that empty hook to react.
 */
package com.fenrivia.chinawisdom.ui.base;

import android.app.Activity;

import com.syvivel.common.base.presenter.BasePresenter;
import com.fenrivia.chinawisdom.core.event.entity.EventEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppPresenter extends BasePresenter {
    public BaseAppPresenter(Activity activity) {
        super(activity);
        // Registration happens in the constructor, so every instance receives events until
        // onDestroy runs.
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
