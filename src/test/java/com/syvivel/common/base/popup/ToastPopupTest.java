/*
 * Shows ToastPopup.showByToastAndConfirm over a Robolectric Activity and inspects the dialog that
 * ShadowDialog last saw. An AtomicInteger counts how often the listener runs. Clicking tv_right
 * dismisses the dialog and counts one. A second popup closed with tv_left is also dismissed but
 * leaves the count unchanged.
 */
package com.syvivel.common.base.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.syvivel.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

/** The common confirm popup shows over an Activity; its buttons close it and reach the listener. */
@RunWith(RobolectricTestRunner.class)
public class ToastPopupTest {

    @Test
    public void confirmReachesListenerAndCancelDoesNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger confirmed = new AtomicInteger();

        ToastPopup.showByToastAndConfirm(activity, "确认删除？", v -> confirmed.incrementAndGet());
        // The main looper is idled before getLatestDialog so that any show posted by the popup has
        // run.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // tv_content must carry the text exactly as it was passed in.
        assertEquals("确认删除？", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());

        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, confirmed.get());

        ToastPopup.showByToastAndConfirm(activity, "再次确认？", v -> confirmed.incrementAndGet());
        ShadowLooper.idleMainLooper();
        // getLatestDialog now returns the second popup, not the first one that was already
        // dismissed.
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.tv_left).performClick();
        assertFalse(second.isShowing());
        // Still 1: the left button closed the dialog without reaching the listener.
        assertEquals(1, confirmed.get());
    }
}
