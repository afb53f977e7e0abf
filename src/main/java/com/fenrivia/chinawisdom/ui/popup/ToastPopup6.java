/*
 * Shows a progress popup with a title, optional content, a progress row made of a percent label
 * and a seek bar, and left and right buttons. initView hides the right button; setting a right
 * listener shows it again. initView also makes the root view swallow the back key, so the popup
 * can only be closed by its buttons, its close icon or code. Callers update the progress with
 * showPro(p, total) and can hide or restore the progress row. show and dismiss fade the view and
 * share one flag that drops calls made during a running fade.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/***
 *  带进度条的弹出框
 * 支持左右按钮
 */
public class ToastPopup6 extends BasePopup implements View.OnClickListener {
    private TextView tvTitle;
    private TextView tvContent;
    private CheckBox cb;
    private TextView btnLeft;
    private TextView btnRight;
    /**
     * Text label for the percentage that showPro computes.
     */
    private TextView tv_pro;
    private SeekBar sb_pro;
    /**
     * Row holding the percent label and the bar; dismissPro and showPro toggle its visibility.
     */
    LinearLayout lly_pro;
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    /**
     * True while a fade runs; show and dismiss return early while it is set, and the fade callback
     * clears it.
     */
    private boolean isShowOrDismiss = false;

    public ToastPopup6(Activity activity) {
        super(activity);
    }

    private boolean isCheck() {
        return cb.isChecked();
    }

    /**
     * A null label becomes an empty string, and the checkbox is made visible either way.
     */
    private void setCbStr(String checkStr) {
        cb.setVisibility(View.VISIBLE);
        cb.setText(checkStr == null ? "" : checkStr);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast6;
    }

    @Override
    protected void initView() {
        // All view fields are assigned here; every setter below depends on them.
        tv_pro = findView(R.id.tv_pro);
        sb_pro = findView(R.id.sb_pro);
        lly_pro = findView(R.id.lly_pro);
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


        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // would not get the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {

                // Consumes back key-down so the back key cannot close the popup; other keys and
                // key-up return false and pass through.
                if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                        (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {

                    return true;// 拦截返回事件

                }
                return false;
            }
        });

        // The right button starts hidden, and setting its listener makes it visible.
        dismissRight();
    }


    @Override
    public void onClick(View v) {
        // Both buttons close at once through the base dismiss, without a fade, and then run their
        // listener if one is set.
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
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }


    /**
     * A null title is shown as an empty string rather than hiding the view.
     */
    public void setTitle(String title) {
        tvTitle.setText(title == null ? "" : title);
    }

    /**
     * true makes the title red for warnings and false makes it gray. The color stays until this is
     * called again.
     */
    public void setWarnTitle(boolean b) {
        if (b) {
            tvTitle.setTextColor(ColorUtils.getColor(R.color.red_3700));
        } else {
            tvTitle.setTextColor(ColorUtils.getColor(R.color.gray_2222));
        }
    }


    /**
     * Input out of range (total ≤ 0, p < 0 or p > total) resets the label to 0% and the bar to 0
     * of 0. Otherwise the percent uses integer division, for example p=1, total=3 gives 33%. p *
     * 100 is int arithmetic, so p above Integer.MAX_VALUE / 100 wraps.
     */
    public void showPro(int p, int total) {
        // 先设置最大值，避免进度被旧的最大值截断
        if (total <= 0 || p < 0 || p > total) {
            tv_pro.setText(StrUtils.format("{}%", 0));
            sb_pro.setMax(0);
            sb_pro.setProgress(0);
        } else {
            tv_pro.setText(StrUtils.format("{}%", p * 100 / total));
            sb_pro.setMax(total);
            sb_pro.setProgress(p);
        }


    }

    /**
     * An empty or null content hides the content view.
     */
    public void setContent(String content) {
        if (StrUtils.isEmpty(content)) {
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
        }
    }

    public void dismissPro() {
        lly_pro.setVisibility(View.GONE);
    }

    /**
     * Only a GONE row is shown again; a row that is INVISIBLE is left as it is.
     */
    public void showPro() {
        if (lly_pro.getVisibility() == View.GONE) {
            lly_pro.setVisibility(View.VISIBLE);
        }
    }

    private void dismissRight() {
        btnRight.setVisibility(View.GONE);
    }


    @Override
    public void show() {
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
        if (isShowOrDismiss) {
            return;
        }
        this.isShowOrDismiss = true;

        // 透明度渐变
        new AnimatorUtils().startFadeInFadeOut(getView(), 1.0f, 0.0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ToastPopup6.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setOnClickLeftListener(View.OnClickListener onClickLeftListener) {
        this.setOnClickLeftListener(null, onClickLeftListener);
    }

    public void setOnClickLeftListener(String text, View.OnClickListener onClickLeftListener) {
        if (!TextUtils.isEmpty(text)) {
            btnLeft.setText(text);
        }
        this.onClickLeftListener = onClickLeftListener;
    }

    public void setOnClickRightListener(View.OnClickListener onClickRightListener) {
        this.setOnClickRightListener(null, onClickRightListener);
    }

    /**
     * A null or empty text keeps the old label. Making the button visible here undoes the hide
     * done in initView.
     */
    public void setOnClickRightListener(String text, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        btnRight.setVisibility(View.VISIBLE);
        this.onClickRightListener = onClickRightListener;
    }

    /**
     * Works like setOnClickRightListener, but also applies the delete background.
     */
    public void setOnClickRightListenerDel(String text, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn3);
        btnRight.setVisibility(View.VISIBLE);
        this.onClickRightListener = onClickRightListener;
    }

    /**
     * 设置右侧按钮为红色背景
     */
    public void setRightButtonRedBackground() {
        // Changes the background and text color but not the visibility, so a right listener must
        // still be set for the button to appear.
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn2_red);
        btnRight.setTextColor(ColorUtils.getColor(R.color.white));
    }
}
