/*
 * Checks the cache classes against shared preferences: privacy consent, a generic BaseCache with
 * listeners, per-device record images, and the new-user status. setUp initialises SystemUtils with
 * the application before any cache is used. NameCache is a minimal BaseCache subclass keyed by
 * name, so a value written by one instance is read by another.
 */
package com.fenrivia.chinawisdom.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrivia.chinawisdom.core.base.BaseCache;
import com.fenrivia.chinawisdom.core.cache.UserNewCache;
import com.syvivel.common.utils.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app's caches store through BaseSharedPreferences and read back. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    static class NameCache extends BaseCache<String> {
        NameCache() {
            // The listener-free instance, used only to write.
            super(String.class);
        }

        NameCache(BaseCache.OnCacheTListener<String> listener) {
            // Registers a listener. The test shows it is called once on construction with the
            // current value, null, and again on each update.
            super(RuntimeEnvironment.getApplication(), String.class, listener);
        }

        @Override
        public String getKey() {
            // Every NameCache uses this key, so all instances see the same stored value.
            return "name";
        }
    }

    @Before
    public void setUp() {
        SystemUtils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void privacyConsentIsStoredAndCleared() {
        assertFalse(PrivacyPolicyCache.getPrivacyConsent());
        PrivacyPolicyCache.setPrivacyConsent(true);
        assertTrue(PrivacyPolicyCache.getPrivacyConsent());
        PrivacyPolicyCache.clearPrivacyConsent();
        assertFalse(PrivacyPolicyCache.getPrivacyConsent());
    }

    @Test
    public void baseCacheStoresAndTellsItsListeners() {
        List<String> seen = new ArrayList<>();
        NameCache watched = new NameCache(seen::add);
        assertNull(watched.getData());

        // A separate instance writes the value. The watched instance reads it back, and its
        // listener receives it.
        new NameCache().update("recorder");

        assertEquals("recorder", watched.getData());
        // The leading null is the listener's call at construction.
        assertEquals(java.util.Arrays.asList(null, "recorder"), seen);
    }

    @Test
    public void recordStatusKeepsImagesPerDeviceAndFile() {
        RecordStatusCache.addImage("SN1", "a.wav", "/img/1.jpg", 10, 100);
        // A second image with the same path replaces the first instead of being added, keeping the
        // later time of 20.
        RecordStatusCache.addImage("SN1", "a.wav", "/img/1.jpg", 20, 200);

        RecordStatusCache.RecordFileStatus status = RecordStatusCache.getDeviceRecordStatus("SN1", "a.wav");
        assertEquals(1, status.getImgList().size());
        assertEquals(20, status.getImgList().get(0).getTimeOfRecord());
        // An unknown device gives an empty list, not null.
        assertTrue(RecordStatusCache.getDeviceRecordStatus("SN2", "a.wav").getImgList().isEmpty());
    }

    @Test
    public void userNewStatusDefaultsToNot() {
        // NOT is the default before any status is stored.
        assertEquals(UserNewCache.UserNewEnum.NOT, UserNewCache.getStatus());
        UserNewCache.setStatus(UserNewCache.UserNewEnum.RECORD);
        assertEquals(UserNewCache.UserNewEnum.RECORD, UserNewCache.getStatus());
    }
}
