/*
 * Opens each popup of the device page on a bare activity and checks its texts, colours and
 * buttons. shown idles the main looper, asserts that the newest dialog is showing and returns it.
 * fade runs half a second of looper time so that show and dismiss animations finish. Listeners
 * append to heard, so each test checks both what fired and in what order.
 */
package com.fenrivia.chinawisdom.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenrivia.chinawisdom.R;
import com.syvivel.common.utils.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Each popup opened as its caller opens it (DeviceInfo1Activity's, for most): its texts, and its
 * buttons reaching the listener or closing it.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
    private Activity activity;
    /**
     * Empty at the start of each test, since JUnit builds a new instance for every test method.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // SystemUtils is given the application before any popup is built.
        SystemUtils.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog shown() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Formats the resource string with args, as Context.getString does.
     */
    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    /** Lets the fades run out. */
    private void fade() {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void wifiSyncTipsShowOnceThenPassStraightOn() {
        // The first call shows the tips and holds back the callback until they are closed.
        WifiSyncTipsPopup.showTips(activity, () -> heard.add("go on"));
        Dialog tips = shown();
        assertTrue(heard.isEmpty());
        tips.findViewById(R.id.tv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tips.isShowing());
        assertEquals(List.of("go on"), heard);

        // Once the tips have been seen, the callback runs at once and no new dialog opens: the
        // latest dialog is still the first one.
        WifiSyncTipsPopup.showTips(activity, () -> heard.add("again"));
        assertSame(tips, ShadowDialog.getLatestDialog());
        assertEquals(List.of("go on", "again"), heard);
    }

    @Test
    public void noiseSliderNamesTheLevelAndReportsIt() {
        NoiseSettingsPopup popup = new NoiseSettingsPopup(activity);
        popup.setOnNoiseSettingsListener(new NoiseSettingsPopup.OnNoiseSettingsListener() {
            @Override
            public void onNoiseLevelChanged(int noiseLevel) {
                heard.add("preview " + noiseLevel);
            }

            @Override
            public void onNoiseLevelSet(int noiseLevel) {
                heard.add("set " + noiseLevel);
            }
        });
        popup.show();
        Dialog dialog = shown();
        // At level 0, the label names the off level along with the number 0.
        assertEquals(string(R.string.noise_level_label, string(R.string.noise_level_off), 0), text(dialog, R.id.tv_noise_level));

        // The user drags the bar to 12 and lets go.
        SeekBar bar = dialog.findViewById(R.id.seekbar_noise);
        // The popup's own SeekBar callbacks are called as a drag would call them: a user change to
        // 12, then the release.
        popup.onProgressChanged(bar, 12, true);
        popup.onStopTrackingTouch(bar);
        // Level 12 falls in the high band, so the label reads high together with 12.
        assertEquals(string(R.string.noise_level_label, string(R.string.noise_level_high), 12), text(dialog, R.id.tv_noise_level));
        // The change reports a preview and the release reports the set value, in that order.
        assertEquals(List.of("preview 12", "set 12"), heard);
    }

    @Test
    public void deviceNoOffersCustomerServiceAndCloses() {
        new DeviceNoPopup(activity).show();
        Dialog dialog = shown();
        // Only the customer-service button is offered; the email button is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_email).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_kefu).getVisibility());
        dialog.findViewById(R.id.tv_close).performClick();
        // The dismissal runs through a fade, so the dialog is checked only after the fade ends.
        fade();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void connectionStatusExplainsTheTwoModes() {
        ConnectionStatusPopup.show(activity);
        Dialog dialog = shown();
        assertEquals(string(R.string.connection_status_title), text(dialog, R.id.tv_title));
        assertEquals(string(R.string.meeting_mode_desc), text(dialog, R.id.tv_meeting_desc));
        assertEquals(string(R.string.call_mode_desc), text(dialog, R.id.tv_call_desc));
        assertEquals(string(R.string.connection_note1, string(R.string.brand_name)), text(dialog, R.id.tv_note1));
        // The fade-in is allowed to finish before close is tapped, and the fade-out after it.
        fade();
        dialog.findViewById(R.id.iv_close).performClick();
        fade();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unbindConfirmShowsTheWarningInRedAndConfirms() {
        // The confirm popup shows the unbind message in red and a white confirm label.
        ToastPopup4.showByResetForDeviceSettings(activity, string(R.string.unbind_device),
                string(R.string.unbind_device_message), string(R.string.unbind_device_message),
                string(R.string.confirm), v -> heard.add("unbind"));
        Dialog dialog = shown();
        assertEquals(string(R.string.unbind_device), text(dialog, R.id.tv_title));
        TextView warn = dialog.findViewById(R.id.tv_content);
        assertEquals(string(R.string.unbind_device_message), warn.getText().toString());
        assertEquals(activity.getColor(R.color.red_4040), warn.getCurrentTextColor());
        TextView confirm = dialog.findViewById(R.id.tv_right);
        assertEquals(string(R.string.confirm), confirm.getText().toString());
        assertEquals(activity.getColor(R.color.white), confirm.getCurrentTextColor());

        confirm.performClick();
        // A single tap on confirm both dismisses the dialog and reaches the listener.
        assertFalse(dialog.isShowing());
        assertEquals(List.of("unbind"), heard);
    }

    @Test
    public void newFirmwareOffersTheUpdate() {
        ToastPopup5 popup = new ToastPopup5(activity);
        popup.setContent(string(R.string.new_version_detected), string(R.string.firmware_update_message, "2024.1.2", "2024.3.4"));
        popup.setOnClickRightListener(string(R.string.update_now), v -> heard.add("update"));
        popup.show();
        Dialog dialog = shown();
        assertEquals(string(R.string.new_version_detected), text(dialog, R.id.tv_title));
        // Only the new version number is checked in the content.
        assertTrue(text(dialog, R.id.tv_content).contains("2024.3.4"));
        dialog.findViewById(R.id.tv_right).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("update"), heard);
    }

    @Test
    public void otaProgressShowsThePercentAndHoldsTheBackKey() {
        ToastPopup6 popup = new ToastPopup6(activity);
        popup.setTitle(string(R.string.ota_update_title));
        popup.setContent(string(R.string.ota_update_time));
        popup.setWarnTitle(true);
        popup.showPro();
        // Three of eight shows as 37%: 3 × 100 / 8 is 37.5, cut to a whole number. The bar holds
        // the raw value 3.
        popup.showPro(3, 8);
        popup.setOnClickLeftListener(v -> heard.add("left"));
        popup.show();
        Dialog dialog = shown();
        assertEquals(activity.getColor(R.color.red_3700), ((TextView) dialog.findViewById(R.id.tv_title)).getCurrentTextColor());
        assertEquals("37%", text(dialog, R.id.tv_pro));
        assertEquals(3, ((SeekBar) dialog.findViewById(R.id.sb_pro)).getProgress());
        // The progress popup hides its right button.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_right).getVisibility());

        // A full back press, down then up, leaves the dialog showing even after the fades; only
        // the left button closes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        fade();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_left).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("left"), heard);
    }
}
