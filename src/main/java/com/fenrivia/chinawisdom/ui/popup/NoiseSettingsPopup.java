/*
 * Shows a slider for choosing a noise reduction level from 0 to 15, with a label that joins a
 * level name and the number. When the user drags, currentNoiseLevel and the label update and a
 * preview callback fires on each step. Releasing the slider sends the final level through
 * onNoiseLevelSet. setNoiseLevel moves the slider from code without firing either callback,
 * because onProgressChanged ignores changes the user did not make.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/**
 * AI降噪设置弹窗
 * 用于设置AI降噪等级（0-15级）
 */
public class NoiseSettingsPopup extends BasePopup implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    // 是否在显示或关闭状态
    private boolean isShowOrDismiss = false;

    // 控件引用
    private TextView tvNoiseLevel;
    private SeekBar seekBarNoise;

    // 当前选择的AI降噪等级
    private int currentNoiseLevel = 0;

    // 解绑按钮点击监听器
    private View.OnClickListener onUnbindClickListener;
    // AI降噪设置监听器
    private OnNoiseSettingsListener onNoiseSettingsListener;

    public NoiseSettingsPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_noise_settings;
    }

    @Override
    protected void initView() {
        tvNoiseLevel = findView(R.id.tv_noise_level);
        seekBarNoise = findView(R.id.seekbar_noise);

        // 背景点击事件
        findView(com.syvivel.common.R.id.rly_bg, this);

        // 初始化SeekBar
        initSeekBar();
    }

    /**
     * 初始化SeekBar
     */
    private void initSeekBar() {
        // Slider positions map one to one onto levels 0 to 15.
        seekBarNoise.setMax(15);
        seekBarNoise.setProgress(0);
        // The listener is attached after setProgress(0), so that first position causes no
        // callback. The label is filled in directly below instead.
        seekBarNoise.setOnSeekBarChangeListener(this);

        // 初始化AI降噪值显示
        updateNoiseValueDisplay(0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == com.syvivel.common.R.id.rly_bg) {
            dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view);
    }

    // ==================== SeekBar监听器 ====================
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moves made from code, such as the one in setNoiseLevel, arrive with fromUser false and
        // are skipped, so they send no preview to the listener.
        if (fromUser) {
            currentNoiseLevel = progress;
            updateNoiseValueDisplay(progress);

            // 通知AI降噪设置监听器（预览）
            if (onNoiseSettingsListener != null) {
                onNoiseSettingsListener.onNoiseLevelChanged(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // 开始拖动降噪条
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 降噪设置完成，通知监听器
        if (onNoiseSettingsListener != null) {
            // Sends the last level the user chose. This can equal the starting level if the drag
            // ended where it began.
            onNoiseSettingsListener.onNoiseLevelSet(currentNoiseLevel);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
    }

    // ==================== Private Methods ====================

    /**
     * 更新AI降噪值显示
     */
    private void updateNoiseValueDisplay(int level) {
        // The label string takes the level name first and the number second. For example, level 7
        // gives the medium name followed by 7.
        tvNoiseLevel.setText(getActivity().getString(R.string.noise_level_label, getNoiseReductionLevelDesc(level), level));
    }

    /**
     * 根据AI降噪等级获取描述
     */
    private String getNoiseReductionLevelDesc(int level) {
        // Bands are 0 off, 1 to 5 low, 6 to 10 medium and 11 to 15 high. Any other value falls
        // back to the off name.
        if (level == 0) {
            return getActivity().getString(R.string.noise_level_off);
        } else if (level > 0 && level <= 5) {
            return getActivity().getString(R.string.noise_level_low);
        } else if (level > 5 && level <= 10) {
            return getActivity().getString(R.string.noise_level_medium);
        } else if (level > 10 && level <= 15) {
            return getActivity().getString(R.string.noise_level_high);
        } else {
            return getActivity().getString(R.string.noise_level_off);
        }
    }

    // ==================== Public Methods ====================

    /**
     * 设置当前AI降噪等级
     */
    public void setNoiseLevel(int level) {
        // Values outside 0 to 15, such as 16 or -1, are ignored and leave the slider, the label
        // and the field unchanged.
        if (level >= 0 && level <= 15) {
            currentNoiseLevel = level;
            // onProgressChanged skips this change because it is not from the user. That is why the
            // field and label are set here directly, and no listener is notified.
            seekBarNoise.setProgress(level);
            updateNoiseValueDisplay(level);
        }
    }

    /**
     * 获取当前AI降噪等级
     */
    public int getNoiseLevel() {
        return currentNoiseLevel;
    }

    /**
     * 设置解绑按钮点击监听器
     */
    public void setOnUnbindClickListener(View.OnClickListener listener) {
        this.onUnbindClickListener = listener;
    }

    /**
     * 设置AI降噪设置监听器
     */
    public void setOnNoiseSettingsListener(OnNoiseSettingsListener listener) {
        this.onNoiseSettingsListener = listener;
    }

    // ==================== Interface ====================

    /**
     * AI降噪设置监听器
     */
    public interface OnNoiseSettingsListener {
        /**
         * AI降噪等级改变时调用（预览）
         */
        void onNoiseLevelChanged(int noiseLevel);

        /**
         * AI降噪设置完成时调用（确认设置）
         */
        void onNoiseLevelSet(int noiseLevel);
    }
}
