/*
 * Exercises DeviceHttp against the backend that BackendTest provides. A device token is fetched
 * and then used once to bind a serial number to the logged-in user. After that, bind state, device
 * info, the device list, rename and unbind all reflect the binding. Every call is asynchronous and
 * goes through forResult, which supplies a callback and yields the value handed to it. Some
 * methods report through an OnXyTListener, others through a plain callback that gets null or false
 * on failure, and both styles are covered.
 */
package com.fenrivia.chinawisdom.core.http;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenrivia.chinawisdom.testing.BackendTest;
import com.fenrivia.chinawisdom.testing.Stores;
import com.syvivel.xyhttp.impl.OnXyTListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;
import java.util.stream.Collectors;

/** DeviceHttp's calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHttpTest extends BackendTest {
    private final DeviceHttp http = new DeviceHttp();

    /** A listener that hands onSuccess's value, or "error: msg", to one callback. */
    private static <T> OnXyTListener<T> replyTo(Class<T> type, Consumer<Object> cb) {
        return new OnXyTListener<T>(type) {
            @Override
            protected void onSuccess(T data) {
                cb.accept(data);
            }

            @Override
            protected void onError(String msg, Exception e) {
                cb.accept("error: " + msg);
            }
        };
    }

    /**
     * Each binding fetches a fresh token, because a token is accepted only once.
     */
    private String bind(String sn, String name) {
        String token = forResult(cb -> http.fetchDeviceToken(null, "ailin_juxing", cb::accept));
        return forResult(cb -> http.addBineDevice(null, name, sn, "ailin_juxing", token, "red", cb::accept));
    }

    /**
     * The cast is needed because the listener may hand over either the page or an error string.
     */
    private DeviceHttp.DevicePageResponse list() {
        return (DeviceHttp.DevicePageResponse) forResult(cb -> http.getDeviceList(replyTo(DeviceHttp.DevicePageResponse.class, cb)));
    }

    @Test
    public void aFetchedDeviceTokenBindsTheDevice() {
        String token = forResult(cb -> http.fetchDeviceToken(null, "ailin_juxing", cb::accept));
        assertFalse(token.trim().isEmpty());
        String deviceNo = forResult(cb -> http.addBineDevice(null, "Desk", "SN1", "ailin_juxing", token, "red", cb::accept));
        assertTrue(deviceNo.startsWith("DN"));
        // Reusing a token that was already used gives null instead of a device number.
        assertNull("a token is used once", forResult(cb -> http.addBineDevice(null, "Desk", "SN1", "ailin_juxing", token, "red", cb::accept)));
    }

    @Test
    public void bindStateFollowsTheBinding() {
        DeviceHttp.DeviceBindStateRsp before = (DeviceHttp.DeviceBindStateRsp) forResult(cb -> http.fetchDeviceState("SN1", replyTo(DeviceHttp.DeviceBindStateRsp.class, cb)));
        assertFalse(before.hasBound());
        bind("SN1", "Desk");
        DeviceHttp.DeviceBindStateRsp after = (DeviceHttp.DeviceBindStateRsp) forResult(cb -> http.fetchDeviceState("SN1", replyTo(DeviceHttp.DeviceBindStateRsp.class, cb)));
        assertTrue(after.hasBound());
        // Once bound, the state reports the binding user's number.
        assertEquals("U1", after.userNo);
    }

    @Test
    public void deviceInfoOfAnOwnDeviceOnly() {
        String deviceNo = bind("SN1", "Desk");
        DeviceHttp.RecordDevice device = forResult(cb -> http.getDeviceInfo("SN1", cb::accept));
        assertEquals(deviceNo, device.deviceNo);
        assertEquals("Desk", device.name);
        assertEquals("red", device.color);
        // An unknown serial yields null rather than a device.
        assertNull(forResult(cb -> http.getDeviceInfo("SN-unknown", cb::accept)));
    }

    @Test
    public void listHoldsTheUsersDevices() {
        bind("SN1", "Desk");
        bind("SN2", "Car");
        DeviceHttp.DevicePageResponse page = list();
        assertEquals(2, page.getTotal());
        // Records come back in the order the devices were bound.
        assertEquals("SN1,SN2", page.getRecords().stream().map(d -> d.deviceSn).collect(Collectors.joining(",")));
    }

    @Test
    public void renameChangesTheName() {
        String deviceNo = bind("SN1", "Desk");
        // renameDevice takes an Activity, so a started one is built here.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(forResult(cb -> http.renameDevice(activity, deviceNo, "Kitchen", cb::accept)));
        assertEquals("Kitchen", list().getRecords().get(0).name);
        // Renaming an unknown device number reports false.
        assertFalse(forResult(cb -> http.renameDevice(activity, "DN-unknown", "Kitchen", cb::accept)));
    }

    @Test
    public void unbindRemovesTheDeviceOnce() {
        String deviceNo = bind("SN1", "Desk");
        assertTrue(forResult(cb -> http.unbindDevice(null, deviceNo, cb::accept)));
        assertEquals(0, list().getTotal());
        // A second unbind of the same device reports false.
        assertFalse(forResult(cb -> http.unbindDevice(null, deviceNo, cb::accept)));
    }

    @Test
    public void aSessionTheBackendRefusesReachesOnError() {
        bind("SN1", "Desk");
        // Replaces the stored session with a token the backend does not accept, so the list call
        // takes onError and getDeviceInfo yields null.
        Stores.login("tok-expired", "corp", "s1", "alias-1");
        // The backend's refusal message reaches onError unchanged, behind the error: prefix.
        assertEquals("error: 未登录", forResult(cb -> http.getDeviceList(replyTo(DeviceHttp.DevicePageResponse.class, cb))));
        assertNull(forResult(cb -> http.getDeviceInfo("SN1", cb::accept)));
    }
}
