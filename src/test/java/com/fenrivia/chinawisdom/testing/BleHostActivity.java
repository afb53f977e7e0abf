package com.fenrivia.chinawisdom.testing;

import android.content.Intent;
import android.os.Bundle;

import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble.BlePermissionUtils;
import com.fenrivia.chinawisdom.ble.BluetoothPermissionChecker;
import com.fenrivia.chinawisdom.ui.base.BaseAppActivity;

/**
 * A screen hosting the Bluetooth checks, handing the system's answers on as their hosts not yet
 * in the build do: MainActivity to its BluetoothPermissionChecker, DeviceInfo1Activity to
 * BlePermissionUtils.
 */
public class BleHostActivity extends BaseAppActivity {
    public BluetoothPermissionChecker checker;

    @Override
    protected void onCreate(Bundle bundle) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(bundle);
    }

    @Override
    protected int getLayoutId() {
        return com.syvivel.common.R.layout.title_layout;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void onCreateActivity() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (checker != null) checker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BlePermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (checker != null) checker.onActivityResult(requestCode, resultCode, data);
    }
}
