/*
 * Checks that DeviceInfoRepository stores device rows and reads them back through its async
 * callback methods, its synchronous read and its LiveData query. Each test builds a repository on
 * the Robolectric application and saves rows with save. Afterwards the repository is shut down and
 * the stored session cleared. The live query follows both the staff logged in through Stores.login
 * and each row's current flag.
 */
package com.fenrivia.chinawisdom.core.room;

import static com.fenrivia.chinawisdom.testing.Wait.forResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;
import com.fenrivia.chinawisdom.testing.Stores;
import com.fenrivia.chinawisdom.testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device rows through DeviceInfoRepository. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceInfoRepository repo;

    @Before
    public void setUp() {
        repo = new DeviceInfoRepository(app);
    }

    @After
    public void tearDown() {
        repo.shutdown();
        Stores.reset();
    }

    /** The app reads it off the main thread, as Room requires. */
    private DeviceInfoEntity readSync(String sn) {
        return forResult(cb -> new Thread(() -> cb.accept(repo.getByDeviceSnSync(sn))).start());
    }

    private DeviceInfoEntity save(String staff, String sn, boolean current) {
        // The deviceInfo column holds a JSON string with version and battery, and the device
        // number is NO- plus the serial.
        DeviceInfoEntity e = new DeviceInfoEntity(0, staff, "{\"version\":\"1.2.0\",\"batteryPercent\":80}", "NO-" + sn,
                sn, 2, "wifi", "red", "Recorder " + sn, "tok", current, 0);
        // The id that insert returns replaces the initial 0, so the entity equals the row read
        // back later.
        e.id = forResult(cb -> repo.insert(e, cb::accept));
        return e;
    }

    @Test
    public void savedDeviceIsReadBack() {
        DeviceInfoEntity saved = save("s1", "SN1", true);
        DeviceInfoEntity read = readSync("SN1");
        assertEquals(saved, read);
        // deviceInfo is kept as JSON text, and Gson parses it into DeviceInfo with batteryPercent
        // 80.
        assertEquals(Integer.valueOf(80), new com.google.gson.Gson().fromJson(read.deviceInfo, DeviceInfoEntity.DeviceInfo.class).batteryPercent);
        assertEquals(saved, forResult(cb -> repo.getById(saved.id, cb::accept)));
    }

    @Test
    public void currentDeviceOfTheLoggedInUserIsObserved() {
        Stores.login("tok", "corp", "s1", "alias-1");
        // Of the three rows only SN1 is both current and owned by the logged-in staff s1: SN2
        // belongs to s2 and SN0 is not current.
        save("s2", "SN2", true);
        save("s1", "SN0", false);
        save("s1", "SN1", true);

        // Waits until the LiveData emits a non-null row.
        DeviceInfoEntity seen = Wait.until(repo.getByDeviceLive(), e -> e != null);
        assertEquals("SN1", seen.deviceSn);
    }

    @Test
    public void deviceIsRenamed() {
        DeviceInfoEntity saved = save("s1", "SN1", true);
        // updateDeviceName reports the number of rows changed.
        assertEquals(1, (int) forResult(cb -> repo.updateDeviceName(saved.id, "Kitchen", cb::accept)));
        assertEquals("Kitchen", readSync("SN1").name);
    }

    @Test
    public void deviceIsDeleted() {
        DeviceInfoEntity saved = save("s1", "SN1", true);
        save("s1", "SN2", false);
        // delete removes only the given row, so SN2 is still found afterwards.
        assertEquals(1, (int) forResult(cb -> repo.delete(saved, cb::accept)));
        assertNull(readSync("SN1"));
        assertTrue(forResult(cb -> repo.checkDeviceSnExists("SN2", cb::accept)));
    }
}
