/*
 * Opens the battery popup on a bare activity and checks each of its five rows, its note and its
 * close button. The expected rows form a table of icon, status text and duration text. A 0 in the
 * duration column marks the band that has no duration.
 */
package com.fenrivia.chinawisdom.ui.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivia.chinawisdom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The battery popup lists the five bands, full to empty, each with its icon and expected time. */
@RunWith(RobolectricTestRunner.class)
public class BatteryLevelPopupTest {

    @Test
    public void showsFiveBands() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BatteryLevelPopup.show(activity);
        // Idling the main looper lets any posted showing run before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        int[][] bands = {
                {R.drawable.icon_mdl_sb_small, R.string.battery_full, R.string.battery_duration_20_30h},
                {R.drawable.icon_gdl_sb_small, R.string.battery_high, R.string.battery_duration_10_20h},
                {R.drawable.icon_zddl_sb_small, R.string.battery_medium, R.string.battery_duration_3_10h},
                {R.drawable.icon_zddl_sb_small_2, R.string.battery_low, R.string.battery_duration_less_3h},
                {R.drawable.icon_xycd_sb_small, R.string.battery_need_charge, 0},
        };
        LinearLayout items = dialog.findViewById(R.id.ll_battery_items);
        assertEquals(bands.length, items.getChildCount());
        // Rows are compared in order, so the popup has to list the bands from full to empty.
        for (int i = 0; i < bands.length; i++) {
            View row = items.getChildAt(i);
            ImageView icon = row.findViewById(R.id.iv_battery);
            // Each icon is matched by the resource id its drawable was created from, not by its
            // pixels.
            assertEquals(bands[i][0], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(activity.getString(bands[i][1]), ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
            TextView duration = row.findViewById(R.id.tv_duration);
            // The last band has no time, and its duration view is hidden.
            assertEquals(bands[i][2] == 0 ? "" : activity.getString(bands[i][2]), duration.getText().toString());
            assertEquals(bands[i][2] == 0 ? View.GONE : View.VISIBLE, duration.getVisibility());
        }
        String note = ((TextView) dialog.findViewById(R.id.tv_note)).getText().toString();
        // The note is only checked to contain the brand name, not for its whole text.
        assertTrue(note.contains(activity.getString(R.string.device_brand_name)));

        dialog.findViewById(R.id.iv_close).performClick();
        // Tapping close dismisses the dialog at once, without any idling.
        assertTrue(!dialog.isShowing());
    }
}
