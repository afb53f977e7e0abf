package com.fenrivia.chinawisdom.ble;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.core.ble.BlePermissionRequestHelper;
import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.testing.BackendTest;
import com.fenrivia.chinawisdom.testing.BleHostActivity;
import com.fenrivia.chinawisdom.testing.Wait;
import com.fenrivia.chinawisdom.ui.device.BluetoothPermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three Bluetooth permission flows, from their explaining popup through the system's
 * permission prompt and the request to switch Bluetooth on, with Bluetooth off.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionFlowsTest extends BackendTest {
    private BleHostActivity host;
    private final List<String> outcome = new ArrayList<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(BleHostActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The open popup: its content, then its right and left button texts. */
    private static List<String> shown(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return List.of(text(dialog, R.id.tv_content), text(dialog, R.id.tv_right), text(dialog, R.id.tv_left));
    }

    private Dialog popup() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The user answers the system's permission prompt, whose result reaches the host's
     * onRequestPermissionsResult the way the system delivers it (which also ends the request).
     */
    private String[] answer(boolean grant, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult prompt = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request.requestedPermissions;
    }

    /** The user switches Bluetooth on in the system's request. */
    private void switchBluetoothOn() {
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
    }

    private BluetoothPermissionChecker.OnPermissionCheckCompleteListener record() {
        return new BluetoothPermissionChecker.OnPermissionCheckCompleteListener() {
            @Override
            public void onPermissionGranted() {
                outcome.add("granted");
            }

            @Override
            public void onPermissionDenied(String reason) {
                outcome.add(reason);
            }
        };
    }

    @Test
    public void checkerWithABoundDeviceAsksForPermissionsThenBluetooth() {
        DeviceHttp http = new DeviceHttp();
        String token = forResult(cb -> http.fetchDeviceToken(null, "ailin_juxing", cb::accept));
        forResult(cb -> http.addBineDevice(null, "Desk", "SN1", "ailin_juxing", token, "red", cb::accept));

        host.checker = new BluetoothPermissionChecker(host);
        host.checker.startCheck(record());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog tip = popup();
        assertEquals(List.of(host.getString(R.string.bluetooth_checker_permission_dialog_content),
                host.getString(R.string.agree), host.getString(R.string.disagree_now)), shown(tip));

        tip.findViewById(R.id.tv_right).performClick();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION}, answer(true, 1009));
        assertTrue(outcome.isEmpty());
        switchBluetoothOn();
        assertEquals(List.of("granted"), outcome);
    }

    @Test
    public void checkerWithoutABoundDeviceStopsAtTheDeviceList() {
        host.checker = new BluetoothPermissionChecker(host);
        host.checker.startCheck(record());
        Wait.until(() -> !outcome.isEmpty());
        assertEquals(List.of(host.getString(R.string.bluetooth_checker_user_not_bound)), outcome);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(host).getLastRequestedPermission());
    }

    @Test
    public void permissionUtilsExplainsAsksAndSwitchesBluetoothOn() {
        List<Boolean> ready = new ArrayList<>();
        BluetoothPermissionUtils.init(host, false, ready::add);
        Dialog tip = popup();
        assertEquals(List.of(host.getString(R.string.bluetooth_permission_required),
                host.getString(R.string.agree), host.getString(R.string.cancel)), shown(tip));

        tip.findViewById(R.id.tv_right).performClick();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                answer(true, BlePermissionUtils.REQUEST_CODE));
        switchBluetoothOn();
        assertEquals(List.of(true), ready);
    }

    @Test
    public void permissionUtilsClosesTheScreenWhenPermissionIsRefused() {
        List<Boolean> ready = new ArrayList<>();
        BluetoothPermissionUtils.init(host, ready::add);
        popup().findViewById(R.id.tv_right).performClick();
        answer(false, BlePermissionUtils.REQUEST_CODE);

        Dialog denied = popup();
        assertEquals(List.of(host.getString(R.string.bluetooth_permission_denied_message),
                host.getString(R.string.confirm), host.getString(R.string.cancel)), shown(denied));
        denied.findViewById(R.id.tv_right).performClick();
        assertTrue(host.isFinishing());
        assertTrue(ready.isEmpty());
    }

    @Test
    public void requestHelperOffersARetryAfterARefusal() {
        BlePermissionRequestHelper.PermissionRequestCallback callback = new BlePermissionRequestHelper.PermissionRequestCallback() {
            @Override
            public void onPermissionGranted() {
                outcome.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                outcome.add("denied");
            }
        };
        new BlePermissionRequestHelper().requestPermissions(host, callback);
        Dialog tip = popup();
        List<String> tipTexts = List.of(host.getString(R.string.bluetooth_auth_tips, host.getString(R.string.brand_name)), "去授权", "取消");
        assertEquals(tipTexts, shown(tip));
        tip.findViewById(R.id.tv_right).performClick();
        answer(false, BlePermissionUtils.REQUEST_CODE);

        Dialog denied = popup();
        assertEquals(List.of("当前并未授予蓝牙相关的权限，无法查询和连接设备，请授权后重试。", "重新授权", "取消"), shown(denied));
        denied.findViewById(R.id.tv_right).performClick();
        Dialog again = popup();
        assertEquals(tipTexts, shown(again));
        again.findViewById(R.id.tv_right).performClick();
        answer(true, BlePermissionUtils.REQUEST_CODE);
        assertEquals(List.of("granted"), outcome);
    }
}
