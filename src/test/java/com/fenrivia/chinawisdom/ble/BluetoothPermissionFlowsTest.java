/*
 * Drives the Bluetooth permission dialogs under Robolectric, on MainActivity and on the device
 * detail screen. Each test builds its screen through main() or devicePage(), which record it in
 * host. popup() runs pending main-thread work and returns the latest dialog, and tap() clicks one
 * of its buttons. answer() and switchBluetoothOn() feed back what the system would return for the
 * last permission request and for the Bluetooth enable request. The calls must come in that order:
 * a dialog must be open before tap(), and host must have made a permission request before
 * answer().
 */
package com.fenrivia.chinawisdom.ble;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static com.fenrivia.chinawisdom.testing.Wait.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.fenrivia.chinawisdom.MainActivity;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.core.ble.BlePermissionRequestHelper;
import com.fenrivia.chinawisdom.core.http.DeviceHttp;
import com.fenrivia.chinawisdom.core.room.DeviceInfoRepository;
import com.fenrivia.chinawisdom.core.room.TaskRecordRepository;
import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;
import com.fenrivia.chinawisdom.testing.BackendTest;
import com.fenrivia.chinawisdom.testing.Wait;
import com.fenrivia.chinawisdom.ui.device.BluetoothPermissionUtils;
import com.fenrivia.chinawisdom.ui.device.DeviceInfo1Activity;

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

/** The Bluetooth permission flows on their hosts, MainActivity and the device page (Bluetooth off). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionFlowsTest extends BackendTest {
    /**
     * The activity under test. answer() and switchBluetoothOn() read its shadow, so every test
     * sets it through main() or devicePage() before calling them.
     */
    private Activity host;

    private MainActivity main() {
        // The assignment inside the cast both stores the activity in host and returns it, so a
        // later answer() looks at this activity's permission requests.
        return (MainActivity) (host = Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** SN1's page, opened by its entity launcher: it asks at once. */
    private DeviceInfo1Activity devicePage() {
        DeviceInfoEntity row = new DeviceInfoEntity();
        row.deviceSn = "SN1";
        // forResult blocks until the insert callback fires, so row SN1 is already stored when the
        // page below opens and looks it up.
        forResult(cb -> new DeviceInfoRepository(RuntimeEnvironment.getApplication()).insert(row, cb::accept));
        // A plain Activity does the launch, so the intent built by startThisActivity can be taken
        // from its shadow and replayed.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceInfo1Activity.startThisActivity(from, row);
        // getNextStartedActivity returns the intent startThisActivity queued on from, so the page
        // is created with the same extras a real launch carries.
        host = Robolectric.buildActivity(DeviceInfo1Activity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        // The page asks on creation, but its dialog appears only after queued main-thread work
        // runs. popup() idles the looper on each poll until the dialog shows.
        until(() -> popup() != null);
        return (DeviceInfo1Activity) host;
    }

    /** The open popup's content, right and left button texts. */
    private static List<String> shown(Dialog dialog) {
        // Fails at once if the latest dialog was already dismissed, so a stale dialog's texts are
        // never compared.
        assertTrue(dialog.isShowing());
        // The order is fixed as content, right button, left button, and every test compares
        // against a three-item list in that order, for example [message, agree, cancel].
        return Arrays.stream(new int[]{R.id.tv_content, R.id.tv_right, R.id.tv_left})
                .mapToObj(id -> ((TextView) dialog.findViewById(id)).getText().toString()).toList();
    }

    private Dialog popup() {
        // Idling first runs posted callbacks, so a dialog shown from a posted runnable is
        // registered before ShadowDialog is asked. It returns null when no dialog was ever shown,
        // which one test relies on.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void tap(int button) {
        // Clicks by id on the latest dialog. With no dialog open this throws a
        // NullPointerException, so callers wait on popup() first.
        popup().findViewById(button).performClick();
    }

    /** The user answers the system's prompt, handed back as Android does. */
    private String[] answer(boolean grant, int requestCode) {
        // Takes the most recent requestPermissions call on host and checks its request code, so a
        // request made by a different flow fails the test.
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        String[] asked = request.requestedPermissions;
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED. Only a
        // refusal overwrites the array with PERMISSION_DENIED.
        int[] results = new int[asked.length];
        // On a grant the application's shadow also marks the permissions as held, so later
        // permission checks agree with the result array.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Answers the pending permission request intent as the system's permission screen would,
        // with names and grant codes in the standard extras, so host gets them through its
        // permission result callback.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Returned so tests can assert the exact permissions asked for and their order.
        return asked;
    }

    private void switchBluetoothOn() {
        // getNextStartedActivityForResult pops the queue. The permission intent was already taken
        // by answer(), so the next entry must be the enable request.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // RESULT_OK with no data reports that the user switched Bluetooth on.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, null);
    }

    @Test
    public void checkerWithABoundDeviceAsksForPermissionsThenBluetooth() {
        // First a token is fetched, then SN1 is bound with it, so the checker finds a bound device
        // and goes on to ask.
        DeviceHttp http = new DeviceHttp();
        String token = forResult(cb -> http.fetchDeviceToken(null, "ailin_juxing", cb::accept));
        forResult(cb -> http.addBineDevice(null, "Desk", "SN1", "ailin_juxing", token, "red", cb::accept));

        MainActivity main = main();
        main.checkBluetoothPermissionAndConnect();
        until(() -> popup() != null);
        assertEquals(List.of(main.getString(R.string.bluetooth_checker_permission_dialog_content),
                main.getString(R.string.agree), main.getString(R.string.disagree_now)), shown(popup()));

        // tv_right is the agree button, given the content, right, left order that shown() uses.
        tap(R.id.tv_right);
        // The checker asks for connect, scan and fine location, in that order, under request code
        // 1009, and all three are granted.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION}, answer(true, 1009));
        // connecting (BleManager.start) requeues a failed task
        TaskRecordRepository tasks = new TaskRecordRepository(main);
        // A task with stepStatus 3 is stored before Bluetooth is switched on, so the connect that
        // follows finds it.
        TaskRecordEntity failed = new TaskRecordEntity();
        failed.stepStatus = 3;
        forResult(cb -> tasks.insert(failed, cb::accept));
        switchBluetoothOn();
        // Reads the table again on every poll and waits until the first row's stepStatus reads 2.
        until(() -> Wait.<List<TaskRecordEntity>>forResult(cb -> tasks.getAll(cb::accept)).get(0).stepStatus == 2);
    }

    @Test
    public void checkerWithoutABoundDeviceStopsAtTheDeviceList() {
        MainActivity main = main();
        main.checkBluetoothPermissionAndConnect();
        // Read by reflection. The flag is already set when the call returns, before any lookup
        // finishes.
        assertTrue(getField(main, "hasCheckedPermission"));
        until(() -> !(Boolean) getField(main, "hasCheckedPermission")); // not bound: denied
        // No dialog and no permission request: without a bound device the flow ends before it asks
        // anything.
        assertNull(popup());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void permissionUtilsExplainsAsksAndSwitchesBluetoothOn() {
        DeviceInfo1Activity page = devicePage();
        assertEquals(List.of(page.getString(R.string.bluetooth_permission_required),
                page.getString(R.string.agree), page.getString(R.string.cancel)), shown(popup()));
        // Cancel on this first dialog leaves the page open, unlike confirm on the refusal dialog
        // in a later test.
        tap(R.id.tv_left);
        assertTrue(!page.isFinishing());

        // The retry button brings the explanation dialog back, and agree then starts the request.
        page.findViewById(R.id.btn_try_connect).performClick();
        tap(R.id.tv_right);
        // Here the order is scan, then connect, with no location permission, unlike the checker's
        // list.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                answer(true, BlePermissionUtils.REQUEST_CODE));
        switchBluetoothOn();
        // The connecting panel is visible once Bluetooth has been switched on.
        assertEquals(View.VISIBLE, page.findViewById(R.id.lly_connecting).getVisibility());
    }

    @Test
    public void permissionUtilsClosesTheScreenWhenPermissionIsRefused() {
        DeviceInfo1Activity page = devicePage();
        List<Boolean> ready = new ArrayList<>();
        // A second init on the page opens its own explanation dialog, which is the latest one
        // tapped below. ready collects every value its callback receives.
        BluetoothPermissionUtils.init(page, ready::add);
        tap(R.id.tv_right);
        answer(false, BlePermissionUtils.REQUEST_CODE);

        // After a refusal the denied-message dialog appears with confirm on the right and cancel
        // on the left.
        assertEquals(List.of(page.getString(R.string.bluetooth_permission_denied_message),
                page.getString(R.string.confirm), page.getString(R.string.cancel)), shown(popup()));
        tap(R.id.tv_right);
        // Confirm finishes the page, and the callback is never called on that path.
        assertTrue(page.isFinishing());
        assertTrue(ready.isEmpty());
    }

    @Test
    public void permissionUtilsReportsACancelWhenTheScreenStays() {
        DeviceInfo1Activity page = devicePage();
        List<Boolean> ready = new ArrayList<>();
        // With false passed, cancel leaves the page open and the callback receives false exactly
        // once.
        BluetoothPermissionUtils.init(page, false, ready::add);
        tap(R.id.tv_left);
        assertEquals(List.of(false), ready);
        assertTrue(!page.isFinishing());
    }

    @Test
    public void requestHelperOffersARetryAfterARefusal() {
        DeviceInfo1Activity page = devicePage(); // the screen handing BlePermissionUtils its answers
        List<String> outcome = new ArrayList<>();
        // The helper's dialog has its own texts: the tip built from bluetooth_auth_tips with the
        // brand name, plus literal button labels.
        new BlePermissionRequestHelper().requestPermissions(page, new BlePermissionRequestHelper.PermissionRequestCallback() {
            public void onPermissionGranted() { outcome.add("granted"); }
            public void onPermissionDenied() { outcome.add("denied"); }
        });
        List<String> tip = List.of(page.getString(R.string.bluetooth_auth_tips, page.getString(R.string.brand_name)), "去授权", "取消");
        assertEquals(tip, shown(popup()));
        tap(R.id.tv_right);
        // The refusal uses the same request code as BlePermissionUtils, since the page routes
        // results by that code.
        answer(false, BlePermissionUtils.REQUEST_CODE);

        // A refusal brings up a retry dialog with literal texts. Its right button reopens the tip
        // dialog instead of giving up.
        assertEquals(List.of("当前并未授予蓝牙相关的权限，无法查询和连接设备，请授权后重试。", "重新授权", "取消"), shown(popup()));
        tap(R.id.tv_right);
        assertEquals(tip, shown(popup()));
        tap(R.id.tv_right);
        answer(true, BlePermissionUtils.REQUEST_CODE);
        // Only the final grant reaches the callback. The earlier refusal never called
        // onPermissionDenied, so outcome holds just one entry.
        assertEquals(List.of("granted"), outcome);
    }
}
