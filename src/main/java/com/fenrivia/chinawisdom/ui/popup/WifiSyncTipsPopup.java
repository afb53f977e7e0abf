/*
 * Shows a Wi-Fi sync tip popup until the user closes it once, tracked by a boolean in shared
 * preferences that defaults to true. showTips either skips straight to the caller's callback or
 * shows the popup and runs the callback after it is dismissed. Both close controls and the dismiss
 * listener write the flag false, so the tip does not return.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.base.popup.BasePopup;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.impl.OnCallbackListener;

public class WifiSyncTipsPopup extends BasePopup {

    public WifiSyncTipsPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_wifi_sync_tips;
    }

    @Override
    protected void initView() {
        // Both close controls clear the flag before dismissing, so closing by either one hides the
        // tip for good.
        findView(R.id.ic_close, v -> {
            Cache.setShowWifiSyncTips(getActivity(), false);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        findView(R.id.tv_close, v -> {
            Cache.setShowWifiSyncTips(getActivity(), false);
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        ((ImageView) findView(R.id.iv_tips)).setImageResource(
                R.drawable.ic_android_wifi_tips);
    }

    @Override
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 显示提示
     *
     * @param activity
     * @param onCallbackListener
     */
    public static void showTips(Activity activity, OnCallbackListener onCallbackListener) {
        // When the flag is false, the callback runs at once, on the calling thread, and no popup
        // is created.
        if (!Cache.showWifiSyncTips(activity)) {
            onCallbackListener.callback();
            return;
        }
        WifiSyncTipsPopup wifiSyncTipsPopup = new WifiSyncTipsPopup(activity);
        wifiSyncTipsPopup.show();
        // The listener is attached after show; on dismissal it clears the flag again and continues
        // the caller's flow.
        wifiSyncTipsPopup.setOnDismissListener(() -> {
            Cache.setShowWifiSyncTips(activity, false);
            onCallbackListener.callback();
        });
    }

    /**
     * Stores the flag under KEY_SHOW_WIFI_SYNC_TIPS. An unset key reads as true, so the tip shows
     * until the flag is first written false.
     */
    public class Cache extends BaseSharedPreferences {
        /**
         * 显示Wifi同步提示
         */
        public static final String KEY_SHOW_WIFI_SYNC_TIPS = "KEY_SHOW_WIFI_SYNC_TIPS";

        public static boolean showWifiSyncTips(Activity activity) {
            return getBoolean(
                    activity, KEY_SHOW_WIFI_SYNC_TIPS, true);
        }

        public static void setShowWifiSyncTips(Activity activity, boolean b) {
            setBoolean(
                    activity, KEY_SHOW_WIFI_SYNC_TIPS, b);
        }
    }
}
