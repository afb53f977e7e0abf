/*
 * Activity that finishes itself right after super.onCreate, so it never shows anything. Both
 * startThisActivity helpers have empty bodies and do nothing when called.
 */
package com.fenrivia.chinawisdom.ui.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 类名：DeviceSettingsActivity.java
 * 功能：设备设置页（已停用，打开后直接关闭）
 **/
public class DeviceSettingsActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    public static void startThisActivity(Activity activity) {
    }

    public static void startThisActivity(Context context) {
    }

}
