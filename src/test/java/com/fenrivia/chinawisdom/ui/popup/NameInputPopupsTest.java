/*
 * Checks the text rules of the two naming popups by typing into each one and tapping save. The
 * submit helper clears earlier toasts first, so a null result means the text was accepted with no
 * error. Accepted texts reach received through the listener each popup is given.
 */
package com.fenrivia.chinawisdom.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.fenrivia.chinawisdom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The device-name and recording-title popups refuse a bad text with its error toast and stay
 * open; a good text reaches the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class NameInputPopupsTest {

    private Activity activity;
    /**
     * Collects what the popup listeners pass on. JUnit builds a new instance for each test, so it
     * starts empty every time.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Types the text into the open popup's field, taps save, and returns the toast shown, if any. */
    private String submit(int fieldId, String text) {
        // Without this reset, a toast from an earlier submit would be returned again.
        ShadowToast.reset();
        // The popup stays open after a refused text, so the same dialog is found on every call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        dialog.findViewById(R.id.tv_right).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int resId) {
        return activity.getString(resId);
    }

    @Test
    public void deviceNameChecks() {
        EditDeviceNamePopup.init(activity, "旧名称", received::add);
        ShadowLooper.idleMainLooper();

        // A text of spaces only trims to nothing and counts as empty.
        assertEquals(text(R.string.error_title_empty), submit(R.id.et_input, "   "));
        // Fifty-one characters is one over the device-name limit of 50.
        assertEquals(text(R.string.error_title_too_long_50), submit(R.id.et_input, "名".repeat(51)));
        assertEquals(text(R.string.error_title_contains_space), submit(R.id.et_input, "会议 录音笔"));
        assertEquals(text(R.string.error_title_invalid_char), submit(R.id.et_input, "录音笔#1"));
        assertTrue(received.isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Surrounding spaces are trimmed; CJK, letters, digits and the listed punctuation pass.
        assertNull(submit(R.id.et_input, " 我的录音笔A1，会议室！ "));
        assertEquals(List.of("我的录音笔A1，会议室！"), received);
    }

    @Test
    public void recordTitleChecks() {
        RecordSavePopup.init(activity, "录音 01", received::add);
        ShadowLooper.idleMainLooper();

        assertEquals(text(R.string.error_title_empty), submit(R.id.et_title, ""));
        // Two hundred and one characters is one over the title limit of 200.
        assertEquals(text(R.string.error_title_too_long_200), submit(R.id.et_title, "a".repeat(201)));
        assertEquals(text(R.string.error_title_contains_newline), submit(R.id.et_title, "第一行\n第二行"));
        // A tab is refused with the same error as a newline.
        assertEquals(text(R.string.error_title_contains_newline), submit(R.id.et_title, "a\tb"));
        assertTrue(received.isEmpty());

        // Spaces and any punctuation are allowed, 200 chars still pass, and the text is passed
        // on untrimmed.
        String title = (" 周会 #3 " + "a".repeat(200)).substring(0, 200);
        // The substring keeps exactly 200 characters, including the leading space, so the boundary
        // length is the one tested.
        assertNull(submit(R.id.et_title, title));
        assertEquals(List.of(title), received);
        // Unlike a refused title, an accepted one closes the popup.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
