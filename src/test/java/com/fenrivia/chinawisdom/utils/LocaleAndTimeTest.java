/*
 * Checks that the app's locale switches to Simplified Chinese and that the time helpers format
 * recording durations and device timestamps.
 */
package com.fenrivia.chinawisdom.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocaleAndTimeTest {

    /** At start the app's resources are switched to Simplified Chinese. */
    @Test
    public void appLocaleIsSimplifiedChinese() {
        Application app = RuntimeEnvironment.getApplication();
        LocaleHelper.INSTANCE.updateAppLocale(app);
        assertEquals(new Locale("zh", "CN"), app.getResources().getConfiguration().getLocales().get(0));
        assertEquals(Locale.SIMPLIFIED_CHINESE, LocaleHelper.INSTANCE.attachBaseContext(app)
                .getResources().getConfiguration().getLocales().get(0));
    }

    /** Recording times: durations past a day keep counting hours; device names read as UTC. */
    @Test
    public void durationsAndDeviceTimestamps() {
        // 90061999 ms is 25 h, 1 min and 1.999 s. Hours are not wrapped at 24 and the milliseconds
        // are dropped.
        assertEquals("25:01:01", TimeShowUtils.show(90061999L));
        assertEquals("01:02:05", TimeShowUtils.parseDurationFrom(3725));
        // The digits run from year down to millisecond. One and a half seconds past the epoch
        // gives 1 once the fraction is cut.
        assertEquals(1L, TimeShowUtils.toEpochSeconds("19700101000001500"));
        // 1500 ms is formatted as the first whole second past the epoch in UTC.
        assertEquals("1970-01-01 00:00:01", TimeShowUtils.parseTimeTs(1500));
    }
}
