/*
 * Checks, through Robolectric's ShadowLog, that ALog.e fills placeholders in order and, when one
 * argument more than the placeholders is an exception, appends its text to the message.
 */
package com.syvivel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvivel.common.utils.ALog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** ALog fills each {} with the next argument; a trailing exception is kept. */
@RunWith(RobolectricTestRunner.class)
public class ALogTest {

    @Test
    public void placeholdersAreFilledInOrder() {
        ShadowLog.clear(); // what MainApplication.onCreate logged
        ALog.e("file {} of {}: {}", 2, 5, "a.opus");
        ALog.e("failed: {}", "write", new IllegalStateException("disk full"));

        // Indexes 0 and 1 hold only if nothing else logs under the ALog tag between the clear and
        // these two calls.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ALog");
        assertEquals("file 2 of 5: a.opus", logs.get(0).msg);
        // startsWith rather than equals, because the exception's text follows the filled message.
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("failed: write"));
        assertTrue(logs.get(1).msg, logs.get(1).msg.contains("disk full"));
    }
}
