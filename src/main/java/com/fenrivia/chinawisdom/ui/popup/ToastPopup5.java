/*
 * Shows a confirm-style popup with a title, a content line, an optional checkbox and left and
 * right buttons. Static factory methods build an instance, fill its text and click handlers
 * through the setters, and then display it. The setters use view fields that initView assigns, so
 * initView must have run before them. show and dismiss share the isShowOrDismiss flag, so calls
 * made while a fade is running are ignored. The two buttons close the popup at once through the
 * base dismiss, skipping the fade, and then run their stored listener.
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

public class ToastPopup5 extends BasePopup implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvContent;
    private TextView btnLeft;
    private TextView btnRight;

    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    /**
     * Set while a fade-in or fade-out runs and cleared by the animation callback; show and dismiss
     * return early while it is true.
     */
    private boolean isShowOrDismiss = false;
    /**
     * setCbStr is the only code here that makes this checkbox visible; isCheck reads its state
     * when the right button of an unbind popup is clicked.
     */
    private CheckBox cb;

    public ToastPopup5(Activity activity) {
        super(activity);
    }

    /**
     * 展示删除弹窗样式
     */
    public static void showByDelete(Activity activity, String toastTitle, String toast, String btnRight, View.OnClickListener listener) {
        // Shows the title with gray content, gives the right button the delete background, and
        // then fades in through showForAlpha.
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContent(toastTitle, toast);
        toastPopup.setOnClickRightListenerDel(btnRight, listener);
        toastPopup.showForAlpha();
    }

    /**
     * 重置
     *
     * @param activity
     * @param title
     * @param content
     * @param warn
     * @param btnRight
     * @param listener
     */
    public static void showByReset(Activity activity, String title, String content, String warn, String btnRight, View.OnClickListener listener) {
        // Only the title and the warning text are shown, with the warning in red; the right button
        // takes its label from btnRight and its handler from listener.
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContentWarn(title, warn);
        toastPopup.setOnClickRightListener(btnRight, listener);
        toastPopup.showForAlpha();
    }

    /**
     * 删除数据
     */
    public static void showByUnbind(Activity activity, String title, String toast, String warn, String checkStr, String btnRight, OnBooleanListener listener) {
        // The right-button handler wraps the caller's listener. On click, onClick first dismisses
        // the popup, then this lambda reports the checkbox state, for example callback(true) when
        // the box was ticked.
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContentWarn(title, warn);
        toastPopup.setCbStr(checkStr);
        toastPopup.setOnClickRightListener(btnRight, v -> {
            listener.callback(toastPopup.isCheck());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        toastPopup.showForAlpha();
    }

    /**
     * Needs cb to be assigned by initView; it is not null-checked.
     */
    private boolean isCheck() {
        return cb.isChecked();
    }

    private void setCbStr(String checkStr) {
        cb.setVisibility(View.VISIBLE);
        // A null label becomes an empty string, so the box is still shown, just without text.
        cb.setText(checkStr == null ? "" : checkStr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast5;
    }

    @Override
    protected void initView() {
        // Views are looked up once. tv_left and tv_right get this class as their click listener,
        // so both go to onClick, which tells them apart by view id.
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);
        cb = findView(R.id.cb);
        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);
        ImageView ivClose = findView(R.id.iv_close, v -> {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        findView(R.id.iv_close, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // Tapping the tv_bg view also closes the popup with a fade.
        findView(R.id.tv_bg, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public void onClick(View v) {
        // Each button calls super.dismiss, which bypasses this class's faded dismiss and its
        // isShowOrDismiss guard, and the listener runs only after that call returns.
        if (v.getId() == btnLeft.getId()) {
            super.dismiss();
            if (onClickLeftListener != null) {
                onClickLeftListener.onClick(v);
            }
        }
        if (v.getId() == btnRight.getId()) {
            super.dismiss();
            if (onClickRightListener != null) {
                onClickRightListener.onClick(v);
            }
        }
        // Every click that reaches onClick is reported, including clicks on buttons that have no
        // listener.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void show() {
        // A repeated show during a running fade is dropped.
        if (isShowOrDismiss) {
            return;
        }
        this.isShowOrDismiss = true;
        super.show();

        // 透明度渐变
        new AnimatorUtils().startFadeInFadeOut(getView(), 0.0f, 1.0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        // Because of this guard, a dismiss called right after show is ignored until the fade-in
        // has finished.
        if (isShowOrDismiss) {
            return;
        }
        this.isShowOrDismiss = true;

        // 透明度渐变
        new AnimatorUtils().startFadeInFadeOut(getView(), 1.0f, 0.0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ToastPopup5.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * A null title hides the title view, leaving only the content.
     */
    public void setContent(String content) {
        this.setContent(null, content);
    }

    /**
     * An empty or null title or content hides its view instead of showing a blank line. The
     * content text is always set to gray, even when it is hidden.
     */
    public void setContent(String title, String content) {
        // 标题
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);

        }
        // 内容
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        // 内容字体颜色
        tvContent.setTextColor(ColorUtils.getColor(R.color.gray_8888));
    }

    /**
     * Works like setContent but colors the text red. For example, title "Reset" with an empty warn
     * shows only the title.
     */
    public void setContentWarn(String title, String warn) {
        // 标题
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // 内容
        if (!TextUtils.isEmpty(warn)) {
            tvContent.setText(warn);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        // 内容字体颜色
        tvContent.setTextColor(ColorUtils.getColor(R.color.red_4040));
    }

    public void setOnClickLeftListener(View.OnClickListener onClickLeftListener) {
        this.setOnClickLeftListener(null, onClickLeftListener);
    }

    /**
     * A null or empty text keeps the current label. The listener is always replaced, and a null
     * listener leaves the button only closing the popup.
     */
    public void setOnClickLeftListener(String text, View.OnClickListener onClickLeftListener) {
        if (!TextUtils.isEmpty(text)) {
            btnLeft.setText(text);
        }
        this.onClickLeftListener = onClickLeftListener;
    }

    public void setOnClickRightListener(View.OnClickListener onClickRightListener) {
        this.setOnClickRightListener(null, onClickRightListener);
    }

    public void setOnClickRightListener(String text, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        this.onClickRightListener = onClickRightListener;
    }

    /**
     * Works like setOnClickRightListener, but also swaps the right button's background for the
     * delete style.
     */
    public void setOnClickRightListenerDel(String text, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn3);
        this.onClickRightListener = onClickRightListener;
    }

    /**
     * An empty toast shows nothing. Otherwise it shows content only, with no title, through this
     * class's own fading show.
     */
    public static void showByToast(Activity activity, String toast) {
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContent(toast);
        toastPopup.show();
    }

    /**
     * An empty title falls back to the one-argument setContent, which hides the title view.
     */
    public static void showByToast(Activity activity, String toastTitle, String toast) {
        if (StrUtils.isEmpty(toast)) {
            return;
        }
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        if (StrUtils.isEmpty(toastTitle)) {
            toastPopup.setContent(toast);
        } else {
            toastPopup.setContent(toastTitle, toast);
        }
        toastPopup.show();
    }

    /**
     * Returns null when toast is empty, so callers must check the result. Otherwise it returns the
     * shown popup so they can adjust it or close it later.
     */
    public static ToastPopup5 showByToastAndConfirm(Activity activity, String toast, View.OnClickListener onClickRightListener) {
        if (StrUtils.isEmpty(toast)) {
            return null;
        }
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContent(toast);
        toastPopup.setOnClickRightListener(onClickRightListener);
        toastPopup.show();
        return toastPopup;
    }

    /**
     * 重置（删除设备弹窗）
     *
     * @param activity
     * @param title
     * @param content
     * @param warn
     * @param btnRight
     * @param listener
     */
    public static void showByResetForDeviceSettings(Activity activity, String title, String content, String warn, String btnRight, View.OnClickListener listener) {
        // Same as showByReset, except the right button is turned red with white text after its
        // label is set.
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContentWarn(title, warn);
        toastPopup.setOnClickRightListener(btnRight, listener);
        toastPopup.setRightButtonRedBackground();
        toastPopup.showForAlpha();
    }

    /**
     * 删除数据（删除设备弹窗）
     */
    public static void showByUnbindForDeviceSettings(Activity activity, String title, String toast, String warn, String checkStr, String btnRight, OnBooleanListener listener) {
        // Same as showByUnbind, plus a red right button; the callback again gets the checkbox
        // state at click time.
        ToastPopup5 toastPopup = new ToastPopup5(activity);
        toastPopup.setContentWarn(title, warn);
        toastPopup.setCbStr(checkStr);
        toastPopup.setOnClickRightListener(btnRight, v -> {
            listener.callback(toastPopup.isCheck());
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        toastPopup.setRightButtonRedBackground();
        toastPopup.showForAlpha();
    }

    /**
     * Looks up iv_warning on each call and makes it visible; no code here hides it again.
     */
    public void warning() {
        ((ImageView) findView(R.id.iv_warning)).setVisibility(View.VISIBLE);
    }

    /**
     * No other code in this class changes the left button's visibility.
     */
    public void showLeftBtn() {
        btnLeft.setVisibility(View.VISIBLE);
    }

    /**
     * 设置右侧按钮为红色背景
     */
    public void setRightButtonRedBackground() {
        // Changes only the background and text color, so it keeps the label set earlier by
        // setOnClickRightListener.
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn2_red);
        btnRight.setTextColor(ColorUtils.getColor(R.color.white));
    }

}
