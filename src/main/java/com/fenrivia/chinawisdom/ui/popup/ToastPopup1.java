/*
 * Shows a message box with an optional title, a message, left and right buttons, and a warning
 * icon that warning() reveals. show and dismiss fade the view in and out and share the
 * isShowOrDismiss flag, so a call made while a fade is running does nothing. Button taps close the
 * popup without the fade, then run that side's listener. The static helpers build, fill and show a
 * popup in one call.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

public class ToastPopup1 extends BasePopup implements View.OnClickListener {

    // 是否在显示或关闭状态
    private boolean isShowOrDismiss = false;

    // 控件引用
    private TextView tvTitle, tvContent;
    private TextView btnLeft, btnRight;

    // 点击事件监听器
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    public ToastPopup1(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast1;
    }

    @Override
    protected void initView() {
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);

        // 背景点击事件
        findView(R.id.rly_bg, this);

        // 初始化左右按钮
        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);
    }

    @Override
    public void onClick(View view) {
        // super.dismiss closes the popup at once and skips both the fade and the guard in the
        // dismiss override below. The listener runs after the popup has closed.
        if (view.getId() == btnLeft.getId()) {
            // 取消按钮点击
            super.dismiss();
            if (onClickLeftListener != null) {
                onClickLeftListener.onClick(view);
            }
        }
        if (view.getId() == btnRight.getId()) {
            // 确认按钮点击
            super.dismiss();
            if (onClickRightListener != null) {
                onClickRightListener.onClick(view);
            }
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    @Override
    public void show() {
        // A show that arrives during a fade is dropped. For example, a show right after dismiss()
        // is ignored, and the popup keeps fading out.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        super.show();
        new AnimatorUtils().startFadeInFadeOut(getView(), 0f, 1f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        // The base dismiss runs only in the end callback, so the view stays attached while it
        // fades from 1 to 0.
        new AnimatorUtils().startFadeInFadeOut(getView(), 1f, 0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ToastPopup1.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * 设置内容
     */
    public void setContent(String toast) {
        setContent(null, toast);
    }

    /**
     * 设置内容
     */
    public void setContent(String toastTitle, String toast) {
        // An empty or null title hides the title view, and an empty message hides the message
        // view.
        if (!TextUtils.isEmpty(toastTitle)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(toastTitle);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(toast)) {
            tvContent.setText(toast);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    /**
     * 设置取消按钮点击监听
     */
    public void setOnClickLeftListener(View.OnClickListener listener) {
        setOnClickLeftListener(null, listener);
    }

    /**
     * 设置取消按钮点击监听
     */
    public void setOnClickLeftListener(String leftText, View.OnClickListener listener) {
        // Empty button text keeps the layout's text. A null listener is allowed; the button then
        // only closes the popup.
        if (!TextUtils.isEmpty(leftText)) {
            btnLeft.setText(leftText);
        }
        this.onClickLeftListener = listener;
    }

    /**
     * 设置确认按钮点击监听
     */
    public void setOnClickRightListener(View.OnClickListener listener) {
        setOnClickRightListener(null, listener);
    }

    /**
     * 设置确认按钮点击监听
     */
    public void setOnClickRightListener(String rightText, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(rightText)) {
            btnRight.setText(rightText);
        }
        this.onClickRightListener = listener;
    }

    /**
     * 弹出窗，显示文字
     */
    public static void showByToast(Activity activity, String toast) {
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup1 toastPopup = new ToastPopup1(activity);
        toastPopup.setContent(toast);
        toastPopup.show();
    }

    /**
     * 弹出窗，显示文字
     */
    public static void showByToast(Activity activity, String toastTitle, String toast) {
        // An empty message stops the popup from showing even when a title is given. An empty title
        // falls back to the message-only form, which hides the title view.
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup1 toastPopup = new ToastPopup1(activity);

        if (StrUtils.isEmpty(toastTitle)) {
            toastPopup.setContent(toast);
        } else {
            toastPopup.setContent(toastTitle, toast);
        }

        toastPopup.show();
    }

    /**
     * 弹出窗，显示文字并设置确认按钮监听
     */
    public static ToastPopup1 showByToastAndConfirm(Activity activity, String toast, View.OnClickListener listener) {
        if (StrUtils.isEmpty(toast)) {
            // Returns null instead of a popup when the message is empty, so callers must check the
            // result before using it.
            return null;
        }
        ToastPopup1 toastPopup = new ToastPopup1(activity);
        toastPopup.setContent(toast);
        toastPopup.setOnClickRightListener(listener);
        toastPopup.show();
        return toastPopup;
    }

    public void warning() {
        // The icon is looked up on each call and stays visible once shown.
        ImageView imageView = this.findView(R.id.iv_warning);
            imageView.setVisibility(View.VISIBLE);
    }

}
