/*
 * Asks for a recording title in an editable field and hands a checked title to an
 * OnStringListener. init builds the popup, sets the listener and the prefilled title, then shows
 * it. The right button runs the checks, while the close icon and the left button close without a
 * callback. Mode decides whether the left button is shown.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/**
 * 录音标题输入对话框
 */
public class RecordSavePopup extends BasePopup {

    public enum Mode {
        MANUAL, // 手动模式：显示左侧按钮
        AUTO    // 自动模式：隐藏左侧按钮
    }

    OnStringListener listener;
    EditText etInput;
    TextView tvLeft;
    /**
     * Starts as MANUAL, so the left button stays visible unless setMode(AUTO) is called.
     */
    private Mode mode = Mode.MANUAL;

    public OnStringListener getListener() {
        return listener;
    }

    public void setListener(OnStringListener listener) {
        this.listener = listener;
    }

    public RecordSavePopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_record_save;
    }

    @Override
    protected void initView() {
        etInput = findView(R.id.et_title);
        tvLeft = findView(R.id.tv_left, view -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        findView(R.id.tv_right, view -> {
            saveNickname();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });
        // Background taps are only tracked and do not close the popup.
        findView(R.id.rly_bg, view -> {
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        findView(R.id.iv_close, view -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        // Applies the current mode to tvLeft now that it is bound.
        updateMode();
    }

    @Override
    public void onClick(View view) {
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    private boolean saveNickname() {
        String nickname = etInput.getText().toString();

        // Checks run in order: empty, longer than 200 characters, then line breaks or tabs. The
        // first check that fails shows its toast, returns false and keeps the popup open. For
        // example, a 201-character title fails on length before the line-break check runs.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtils.showToast(getActivity(), R.string.error_title_empty);
            return false;
        }

        if (nickname.length() > 200) {
            ToastUtils.showToast(getActivity(), R.string.error_title_too_long_200);
            return false;
        }

        // 检查是否包含换行符或制表符
        if (nickname.contains("\n") || nickname.contains("\r") || nickname.contains("\t")) {
            ToastUtils.showToast(getActivity(), R.string.error_title_contains_newline);
            return false;
        }

        // 通知监听器
        if (listener != null) {
            // The listener gets the title exactly as typed, without trimming, before the popup is
            // dismissed.
            listener.callback(nickname);
        }

        dismiss();
        return true;
    }

    public static RecordSavePopup init(Activity activity, String defaultTitle, OnStringListener listener) {
        RecordSavePopup signPop = new RecordSavePopup(activity);
        signPop.setListener(listener);
        signPop.setTitle(defaultTitle);
        signPop.show();
        return signPop;
    }

    private void setTitle(String title) {
        etInput.setText(title != null ? title : "");
        // Puts the cursor at the end of the prefilled text, for example at position 7 for
        // "Meeting". A null title becomes empty text with the cursor at 0.
        etInput.setSelection(title != null ? title.length() : 0);
    }

    /**
     * 设置弹窗模式（手动/自动）
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        // When tvLeft is not bound yet, only the field is stored, and the updateMode call in
        // initView reads it.
        if (tvLeft != null) {
            updateMode();
        }
    }

    private void updateMode() {
        if (tvLeft != null) {
            if (mode == Mode.MANUAL) {
                tvLeft.setVisibility(View.VISIBLE);
            } else {
                tvLeft.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 父类回调，告知是否开启键盘
     */
    @Override
    public boolean isAdjustResize() {
        return true;
    }
}
