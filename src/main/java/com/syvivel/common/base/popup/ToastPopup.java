/*
 * Shows a prompt popup with an optional title, a message and left and right buttons, and fades it
 * in and out. show and dismiss run a fade on the popup's view and share one busy flag, so a call
 * that arrives while a fade is running is dropped. A tap on a button or on the background calls
 * the base dismiss directly, skipping the fade, and button taps then go to the listener set for
 * that button. The static helpers build a new popup on each call, fill in its text and show it.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvivel.common.R;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * 提示框,可带标题和左右按钮
 */
public class ToastPopup extends BasePopup implements View.OnClickListener{

    private TextView tvTitle;
    private TextView tvContent;
    private TextView btnLeft;
    private TextView btnRight;
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    /**
     * True while a fade started by show or dismiss is still running, and reset to false by the
     * fade callbacks. For example, a dismiss called during the fade-in is dropped, not queued.
     */
    private boolean isShowOrDismiss = false;

    public ToastPopup(Activity activity){
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast;
    }

    @Override
    protected void initView() {
        tvTitle = (TextView) findView(R.id.tv_title);
        tvContent = (TextView) findView(R.id.tv_content);

        // The view is not kept here because onClick matches it by its resource id.
        findView(R.id.rly_bg, this);
        btnLeft = (TextView) findView(R.id.tv_left, this);
        btnRight = (TextView) findView(R.id.tv_right, this);
    }

    @Override
    public void onClick(View v) {
        // The base dismiss is called directly, so this class's fade and busy flag are bypassed.
        // The listener runs after the popup is already dismissed and receives the tapped view.
        if (v.getId() == btnLeft.getId()){
            super.dismiss();
            if (onClickLeftListener != null){
                onClickLeftListener.onClick(v);
            }
        }

        if (v.getId() == btnRight.getId()){
            super.dismiss();
            if (onClickRightListener != null){
                onClickRightListener.onClick(v);
            }
        }

        // A background tap only closes the popup and calls no listener.
        if (v.getId() == R.id.rly_bg){
            super.dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public void show() {
        // Repeated show calls during the fade-in start no second animation.
        if (isShowOrDismiss){
            return;
        }
        isShowOrDismiss = true;
        super.show();

        AnimatorUtils mAnimatorUtils = new AnimatorUtils();
        // Fades from transparent to opaque. The flag is cleared whatever boolean the animator
        // passes back.
        mAnimatorUtils.startFadeInFadeOut(getView(), 0f, 1f, new OnBooleanListener() {
            @Override
            public void callback(boolean flag) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        if (isShowOrDismiss){
            return;
        }

        isShowOrDismiss = true;

        AnimatorUtils mAnimatorUtils = new AnimatorUtils();
        mAnimatorUtils.startFadeInFadeOut(getView(), 1f, 0f, new OnBooleanListener() {
            @Override
            public void callback(boolean flag) {
                // The base dismiss runs only after the alpha has gone from 1 to 0, so the view
                // stays in place for the whole fade-out.
                ToastPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * 不带标题content
     * @param content
     */
    public void setContent(String content){
        setContent(null,content);
    }

    /**
     * 带标题的content
     * @param title
     * @param content
     */
    public void setContent(String title, String content){
        // An empty or null title hides the title view instead of showing blank text. The content
        // view below follows the same rule.
        if(!TextUtils.isEmpty(title)){
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }else {
            tvTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }

    }

    /**
     * 不自定义带取消字体的点击监听
     * @param onClickListener 取消 的点击监听
     */
    public void setOnClickLeftListener(View.OnClickListener onClickListener){
        setOnClickLeftListener(null,onClickListener);
    }

    /**
     * 此对话框自定义取消字体的点击监听
     * @param str 自定义显示文字
     * @param onClickListener 自定义显示文字的点击监听
     */
    public void setOnClickLeftListener(String str,View.OnClickListener onClickListener){
        // An empty label keeps the button's current text. The listener is always replaced, so
        // passing null removes an earlier one, and a tap still dismisses.
        if(!TextUtils.isEmpty(str)){
            btnLeft.setText(str);
        }
        this.onClickLeftListener = onClickListener;
    }

    /**
     * 不自定义带ok字体的点击监听
     * @param onClickListener OK 的点击监听
     */
    public void setOnClickRightListener(View.OnClickListener onClickListener){
        setOnClickRightListener(null,onClickListener);
    }

    /**
     * 此对话框自定义ok字体的点击监听
     * @param str 自定义显示文字
     * @param onClickListener 自定义显示文字的点击监听
     */
    public void setOnClickRightListener(String str,View.OnClickListener onClickListener){
        if(!TextUtils.isEmpty(str)){
            btnRight.setText(str);
        }
        this.onClickRightListener = onClickListener;
    }


    /**
     * 单个提示框
     * @param mActivity
     * @param msg 提示内容,比如 网络连接失败,请检查网络设置
     */
    public static void showByToast(Activity mActivity, String msg){
        // Nothing is created or shown when the message is empty.
        if(StrUtils.isEmpty(msg)){
            return;
        }

        ToastPopup sbe = new ToastPopup(mActivity);
        sbe.setContent(msg);
        sbe.show();
    }

    /**
     * 单个提示框
     * @param mActivity
     * @param title 标题
     * @param msg 提示内容,比如 网络连接失败,请检查网络设置
     */
    public static void showByToast(Activity mActivity, String title, String msg){
        if(StrUtils.isEmpty(msg)){
            return;
        }

        ToastPopup sbe = new ToastPopup(mActivity);
        // With an empty title this ends the same as setContent(null, msg), which hides the title
        // view.
        if(StrUtils.isEmpty(title)){
            sbe.setContent(msg);
        }else {
            sbe.setContent(title,msg);
        }
        sbe.show();
    }

    /**
     * 单个提示框
     * @param mActivity
     * @param msg 提示内容,比如 网络连接失败,请检查网络设置
     * @param clickListener 确认后的处理操作
     */
    public static void showByToastAndConfirm(Activity mActivity, String msg,View.OnClickListener clickListener){
        if(StrUtils.isEmpty(msg)){
            return;
        }

        ToastPopup sbe = new ToastPopup(mActivity);
        sbe.setContent(msg);
        // Only the right button gets the action. The left button has no listener, so tapping it
        // just closes the popup.
        sbe.setOnClickRightListener(clickListener);
        sbe.show();
    }
}
