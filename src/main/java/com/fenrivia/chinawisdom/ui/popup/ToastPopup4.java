/*
 * Shows a confirmation box with an optional title, left and right buttons, a close icon and an
 * optional checkbox. Its message is drawn in gray for normal text or red for a warning. show and
 * dismiss fade the view and share isShowOrDismiss, so calls made during a fade are ignored. The
 * close icon and the background close through dismissForAlpha, while a button tap closes at once
 * and then runs that side's listener. The static helpers build a popup, fill its texts and styles
 * and show it; the reset, delete and unbind helpers use showForAlpha rather than the show
 * override.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

public class ToastPopup4 extends BasePopup implements View.OnClickListener {
    /**
     * setCbStr makes it visible with its text. Its checked state reaches only the unbind callback,
     * through isCheck.
     */
    private CheckBox cb;
    // 是否在显示或关闭状态
    private boolean isShowOrDismiss = false;

    // 控件引用
    private TextView tvTitle, tvContent;
    private TextView btnLeft, btnRight;

    // 点击事件监听器
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    public ToastPopup4(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast4;
    }

    @Override
    protected void initView() {
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);
        cb = findView(R.id.cb);

        // 初始化左右按钮
        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);

        // Unlike the buttons, the close icon and the tv_bg background close without calling any
        // listener.
        findView(R.id.iv_close, view -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        findView(R.id.tv_bg, view -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
    }

    @Override
    public void onClick(View view) {
        // Both button branches close with super.dismiss, which skips the fade and the guard, and
        // run the listener afterwards. So the unbind wrapper reads the checkbox after the popup
        // has closed.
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
        // For example, a show right after dismiss is dropped until the fade-out callback clears
        // the flag.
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
        // The base dismiss runs in the end callback, once the fade from 1 to 0 finishes.
        new AnimatorUtils().startFadeInFadeOut(getView(), 1f, 0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ToastPopup4.super.dismiss();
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
        // Each call sets the message color back to gray, so this method and setContentWarn
        // overwrite each other and the last call decides the color.
        tvContent.setTextColor(ColorUtils.getColor(R.color.gray_8888));
    }

    /**
     * Same visibility rules as setContent, but the message is drawn in red.
     */
    public void setContentWarn(String toastTitle, String toast) {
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
        tvContent.setTextColor(ColorUtils.getColor(R.color.red_4040));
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
        // Empty button text keeps the current text. The new listener replaces any earlier one.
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
     * 设置删除按钮的文字、背景和点击监听
     */
    public void setOnClickRightListenerDel(String rightText, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(rightText)) {
            btnRight.setText(rightText);
        }
        // The delete background is set even when rightText is empty; only the label falls back to
        // the existing text.
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn3);
        this.onClickRightListener = listener;
    }

    /**
     * 设置确认按钮为红色样式
     */
    public void setRightButtonRedBackground() {
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn2_red);
        // Also sets the text to white. Whichever background setter runs last wins, so calling
        // setOnClickRightListenerDel after this would replace the red background.
        btnRight.setTextColor(ColorUtils.getColor(R.color.white));
    }

    private boolean isCheck() {
        return cb.isChecked();
    }

    private void setCbStr(String toast) {
        cb.setVisibility(View.VISIBLE);
        // A null label becomes empty text, and the checkbox is still shown.
        cb.setText(toast == null ? "" : toast);
    }

    /**
     * 弹出窗，显示文字
     */
    public static void showByToast(Activity activity, String toast) {
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup4 toastPopup = new ToastPopup4(activity);
        toastPopup.setContent(toast);
        toastPopup.show();
    }

    /**
     * 弹出窗，显示文字
     */
    public static void showByToast(Activity activity, String toastTitle, String toast) {
        // An empty message stops the popup from showing. An empty title falls back to the
        // message-only form, which hides the title view.
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup4 toastPopup = new ToastPopup4(activity);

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
    public static ToastPopup4 showByToastAndConfirm(Activity activity, String toast, View.OnClickListener listener) {
        if (StrUtils.isEmpty(toast)) {
            // Returns null when the message is empty, so callers must check the result before
            // using the popup.
            return null;
        }
        ToastPopup4 toastPopup = new ToastPopup4(activity);
        toastPopup.setContent(toast);
        toastPopup.setOnClickRightListener(listener);
        toastPopup.show();
        return toastPopup;
    }

    public static void showByResetForDeviceSettings(Activity activity,
                                                    String title, String content,
                                                    String warn, String btnRight,
                                                    View.OnClickListener listener) {
        ToastPopup4 toastPopup = new ToastPopup4(activity);

        // The warn text fills the message area in red. The right button gets the given text, the
        // listener and the red style.
        toastPopup.setContentWarn(title, warn);
        toastPopup.setOnClickRightListener(btnRight, listener);
        toastPopup.setRightButtonRedBackground();

        toastPopup.showForAlpha();
    }

    public static void showByDelete(Activity activity,
                                    String title, String toast,
                                    String btnDel,
                                    View.OnClickListener clickListener) {
        ToastPopup4 toastPopup = new ToastPopup4(activity);

        toastPopup.setContent(title, toast);
        // The message keeps its normal gray color, while the right button gets the delete
        // background.
        toastPopup.setOnClickRightListenerDel(btnDel, clickListener);

        toastPopup.showForAlpha();
    }

    public static void showByUnbindForDeviceSettings(Activity activity,
                                                     String title, String content,
                                                     String warn, String toast,
                                                     String btnRight,
                                                     OnBooleanListener listener) {
        ToastPopup4 toastPopup = new ToastPopup4(activity);

        toastPopup.setContentWarn(title, warn);
        toastPopup.setCbStr(toast);
        // The wrapper passes the checkbox state to listener, which is called without a null check,
        // so listener must not be null.
        toastPopup.setOnClickRightListener(btnRight, v -> {
            listener.callback(toastPopup.isCheck());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        toastPopup.setRightButtonRedBackground();

        toastPopup.showForAlpha();
    }

    public void warning() {
        // Looked up on each call; once shown, the icon stays visible for as long as the popup
        // exists.
        ImageView imageView = this.findView(R.id.iv_warning);
            imageView.setVisibility(View.VISIBLE);
    }
}
