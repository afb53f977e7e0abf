/*
 * A loading popup with an optional message line. initView binds the label and starts it hidden,
 * and setText may be called before or after show.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvivel.common.R;

/**
 * 带文字的加载中弹出框
 */
public class TextLoadingPopupWindow extends BasePopup {

    /**
     * Assigned in initView during the super constructor. It has no initializer, so that assignment
     * survives.
     */
    private TextView tvToast;

    public TextLoadingPopupWindow(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_window_text_loading;
    }

    @Override
    protected void initView() {
        tvToast = findView(R.id.tv_toast);
        // The full-screen background only swallows taps.
        findView(R.id.rly_bg, this);
        setText(null);
    }

    /**
     * 设置提示文字
     * Null or empty text hides the label, leaving the spinner alone.
     */
    public void setText(String text) {
        if (TextUtils.isEmpty(text)) {
            tvToast.setText("");
            tvToast.setVisibility(View.GONE);
        } else {
            tvToast.setText(text);
            tvToast.setVisibility(View.VISIBLE);
        }
    }
}
