/*
 * Popup that explains connection modes, with every text filled from string resources. It closes
 * from the close icon or from a tap on the background. show and dismiss both run fade animations.
 * A shared flag makes any show or dismiss request that arrives while a fade is running get
 * ignored. The actual removal happens only after the fade-out ends.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/**
 * 连接状态说明弹窗
 */
public class ConnectionStatusPopup extends BasePopup {

    private ImageView ivClose;
    private TextView tvTitle;
    private TextView tvMeetingTitle;
    private TextView tvMeetingDesc;
    private TextView tvCallTitle;
    private TextView tvCallDesc;
    private TextView tvNote;
    private TextView tvNote1;
    private TextView tvNote2;

    /**
     * This is true from the start of a fade in or out until its animation callback runs. It is the
     * only guard against overlapping show and dismiss calls.
     */
    private boolean isShowOrDismiss = false;

    public ConnectionStatusPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_connection_status;
    }

    @Override
    protected void initView() {
        ivClose = (ImageView) findView(R.id.iv_close);
        tvTitle = (TextView) findView(R.id.tv_title);
        tvMeetingTitle = (TextView) findView(R.id.tv_meeting_title);
        tvMeetingDesc = (TextView) findView(R.id.tv_meeting_desc);
        tvCallTitle = (TextView) findView(R.id.tv_call_title);
        tvCallDesc = (TextView) findView(R.id.tv_call_desc);
        tvNote = (TextView) findView(R.id.tv_note);
        tvNote1 = (TextView) findView(R.id.tv_note1);
        tvNote2 = (TextView) findView(R.id.tv_note2);

        ivClose.setOnClickListener(v -> {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        // The background view is optional. If it is absent, only the close icon dismisses the
        // popup.
        View rl=findView(R.id.rly_bg);
        if(rl!=null){
            rl.setOnClickListener(v -> {
                dismiss();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }

        // Each text view is null-checked, so a layout that lacks one of these ids simply skips
        // that text.
        if (null != tvTitle)
            tvTitle.setText(getActivity().getString(R.string.connection_status_title));
        if (null != tvMeetingTitle)
            tvMeetingTitle.setText(getActivity().getString(R.string.meeting_mode_title));
        if (null != tvMeetingDesc)
            tvMeetingDesc.setText(getActivity().getString(R.string.meeting_mode_desc));
        if (null != tvCallTitle)
            tvCallTitle.setText(getActivity().getString(R.string.call_mode_title));
        if (null != tvCallDesc)
            tvCallDesc.setText(getActivity().getString(R.string.call_mode_desc));
        if (null != tvNote)
            tvNote.setText(getActivity().getString(R.string.connection_note));
        if (null != tvNote1)
            tvNote1.setText(getActivity().getString(R.string.connection_note1, getActivity().getString(R.string.brand_name)));
        if (null != tvNote2)
            tvNote2.setText(getActivity().getString(R.string.connection_note2));
    }

    @Override
    public void show() {
        // A second show during a fade is dropped. So is a show while a dismiss fade is still
        // running.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        super.show();

        //动画
        new AnimatorUtils().startFadeInFadeOut(getView(), (float) 0.0, (float) 1, new OnBooleanListener() {
            @Override
            public void callback(boolean result) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        // A dismiss requested while the show fade is running is ignored, so tapping close too
        // early does nothing.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;

        //动画
        new AnimatorUtils().startFadeInFadeOut(getView(), (float) 1, (float) 0, new OnBooleanListener() {
            @Override
            public void callback(boolean result) {
                //最终隐藏控件
                ConnectionStatusPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 显示连接状态说明弹窗
     *
     * @param activity 当前Activity
     */
    public static void show(Activity activity) {
        // A null activity, or one that is already finishing, gets no popup. Every other call
        // creates and shows a new instance.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ConnectionStatusPopup popup = new ConnectionStatusPopup(activity);
        popup.show();
    }
}
