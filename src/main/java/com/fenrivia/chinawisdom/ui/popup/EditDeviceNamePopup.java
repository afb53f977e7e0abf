/*
 * Popup for renaming a device. init builds it, pre-fills the input through setTitle, stores the
 * OnStringListener and shows it with a fade. The save button trims the text, validates it and
 * passes the name to the listener. Invalid input shows a toast and keeps the popup open. The other
 * buttons and the background only close it. setTitle dereferences etInput, so it works only after
 * initView has assigned that field.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/**
 * 编辑设备名称弹窗
 */
public class EditDeviceNamePopup extends BasePopup {
    /**
     * Set only through init. While it is null, the save button does nothing.
     */
    private OnStringListener onStringListener;

    public OnStringListener getOnStringListener() {
        return onStringListener;
    }

    public EditDeviceNamePopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_edit_device_name;
    }

    EditText etInput;

    @Override
    protected void initView() {
        etInput = (EditText) findView(R.id.et_input);
        //关闭按钮
        findView(R.id.iv_close, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //保存并使用按钮
        findView(R.id.tv_right, v -> {
            // Without a listener the tap is only tracked, and the popup stays open.
            if(onStringListener == null){
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            // Trimming drops leading and trailing whitespace before validation, so only inner
            // spaces reach the space check and get rejected.
            String deviceName = etInput.getText().toString().trim();
            // validateTitle has already shown the reason as a toast. Returning here keeps the text
            // for the user to correct.
            if (!validateTitle(deviceName)) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            dismissForAlpha();
            onStringListener.callback(deviceName);
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        //返回按钮
        findView(R.id.tv_left, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        findView(R.id.tv_bg, v -> {
            dismissForAlpha();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    public void setTitle(String title) {
        etInput.setText(title);
        // Puts the cursor after the pre-filled text. A null title sets position 0.
        etInput.setSelection(title != null ? title.length() : 0);
    }

    @Override
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 验证标题是否合法
     */
    private boolean validateTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast(getActivity(), R.string.error_title_empty);
            return false;
        }
        if (title.length() > 50) {
            ToastUtils.showToast(getActivity(), R.string.error_title_too_long_50);
            return false;
        }

        // 禁止空格和换行、制表符
        if (title.contains(" ") || title.contains("\n") || title.contains("\r") || title.contains("\t")) {
            ToastUtils.showToast(getActivity(), R.string.error_title_contains_space);
            return false;
        }

        // 允许中英文、数字和常用标点符号
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            // Allowed characters are basic CJK ideographs, ASCII letters and digits, and the
            // listed full-width marks. ASCII punctuation such as '.', ',' or '_' is rejected.
            boolean isAllowed = (c >= 0x4E00 && c <= 0x9FA5) || // 中文汉字
                    (c >= 'a' && c <= 'z') || // 小写英文
                    (c >= 'A' && c <= 'Z') || // 大写英文
                    (c >= '0' && c <= '9') || // 数字
                    "。，！？；：、".indexOf(c) >= 0; // 常用中文标点符号

            if (!isAllowed) {
                ToastUtils.showToast(getActivity(), R.string.error_title_invalid_char);
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean isAdjustResize() {
        return true;
    }

    /**
     * The title must be set and the listener stored before showForAlpha, so the popup opens
     * already filled and ready to save.
     */
    public static void init(Activity activity, String title, OnStringListener delBack) {
        EditDeviceNamePopup popup = new EditDeviceNamePopup(activity);
        popup.setTitle(title);
        popup.onStringListener = delBack;
        popup.showForAlpha();
    }
}
