/*
 * Checks that RecordDevice's static helpers save a list of bound devices, load one by serial,
 * remove one, list the rest and clear them all, with every write returning true. The tests run
 * against the Robolectric application, and tearDown calls Stores.reset after each test.
 */
package com.fenrivia.chinawisdom.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrivia.chinawisdom.core.http.DeviceHttp.RecordDevice;
import com.fenrivia.chinawisdom.testing.Stores;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The bound-device copy in AsyncStorage, through RecordDevice's helpers. */
@RunWith(RobolectricTestRunner.class)
public class RecordDeviceDbHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Stores.reset();
    }

    /**
     * Builds a device with only serial, name and a deviceNo derived from the serial, so "SN1"
     * gives "DN-SN1"; all other fields keep their defaults.
     */
    private static RecordDevice device(String sn, String name) {
        RecordDevice d = new RecordDevice();
        d.deviceSn = sn;
        d.name = name;
        d.deviceNo = "DN-" + sn;
        return d;
    }

    @Test
    public void boundDevicesAreKeptReadAndRemoved() {
        assertTrue(RecordDevice.saveAllToDb(app, Arrays.asList(device("SN1", "Desk"), device("SN2", "Car"))));
        assertEquals("Car", RecordDevice.loadFromDb(app, "SN2").name);

        // Removal goes through the instance loaded by serial, so loadFromDb must return non-null
        // here or the call chain throws.
        assertTrue(RecordDevice.loadFromDb(app, "SN1").removeFromDb(app));
        assertNull(RecordDevice.loadFromDb(app, "SN1"));
        // Joining the remaining serials with commas checks both the count and the content: a
        // leftover SN1 would add a second entry.
        assertEquals("SN2", RecordDevice.loadAllFromDb(app).stream().map(d -> d.deviceSn).collect(Collectors.joining(",")));

        assertTrue(RecordDevice.clearAllFromDb(app));
        assertNull(RecordDevice.loadFromDb(app, "SN2"));
        // isEmpty on the result shows that loadAllFromDb gives an empty list, not null, once
        // everything is cleared.
        assertTrue(RecordDevice.loadAllFromDb(app).isEmpty());
    }
}
