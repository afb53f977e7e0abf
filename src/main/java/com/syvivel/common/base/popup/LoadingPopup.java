/*
 * A BasePopup whose layout is a full-screen spinner. It adds no state, and the inherited empty
 * onClick is the listener that absorbs taps on the background.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;

import com.syvivel.common.R;

/**
 * 加载中弹出框
 * Covers the screen with a spinner; taps behind it are blocked until dismiss.
 */
public class LoadingPopup extends BasePopup {

    public LoadingPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_window_loading;
    }

    @Override
    protected void initView() {
        // The full-screen background only swallows taps.
        findView(R.id.rly_bg, this);
    }
}
