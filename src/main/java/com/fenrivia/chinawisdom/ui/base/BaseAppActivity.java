/*
 * Gives app activities one call that makes sure Bluetooth is on: requestEnableBluetooth either
 * answers at once or starts the system enable dialog, and then keeps the listener until
 * onActivityResult delivers the user's choice. Only one pending listener is held at a time.
 */
package com.fenrivia.chinawisdom.ui.base;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.impl.OnBooleanListener;

/**
 * App 页面基类: BaseActivity plus the request to switch Bluetooth on.
 */
public abstract class BaseAppActivity extends BaseActivity {
    /**
     * Request code that lets onActivityResult tell the enable dialog's result apart from other
     * results this activity receives.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1001;

    private OnBooleanListener onEnableBluetoothListener;

    /**
     * 请求开启蓝牙
     * Reports true at once when Bluetooth is already on and false when there is no adapter;
     * otherwise asks the system and reports whether the user switched it on.
     */
    public void requestEnableBluetooth(OnBooleanListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            listener.callback(false);
            return;
        }
        if (adapter.isEnabled()) {
            listener.callback(true);
            return;
        }
        // A second request made before the result arrives replaces this listener, so only the
        // latest caller hears back.
        onEnableBluetoothListener = listener;
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && onEnableBluetoothListener != null) {
            // The field is cleared before the callback, so a listener that requests again from
            // inside callback keeps its new registration, and a repeated result is not delivered
            // twice.
            OnBooleanListener listener = onEnableBluetoothListener;
            onEnableBluetoothListener = null;
            listener.callback(resultCode == RESULT_OK);
        }
    }
}
