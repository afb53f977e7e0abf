/*
 * Popup that lists battery levels, each row showing an icon, a status label and an expected
 * runtime, plus a note naming the device brand. initView finds the row container, wires the close
 * icon to dismiss, builds the rows and fills the note. The static show builds a fresh popup and
 * displays it with BasePopup's alpha transition.
 */
package com.fenrivia.chinawisdom.ui.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivel.common.base.popup.BasePopup;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;

/**
 * 设备电池弹窗
 */
public class BatteryLevelPopup extends BasePopup {

    private ImageView ivClose;
    private LinearLayout llBatteryItems;
    private TextView tvNote;

    public BatteryLevelPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_battery_level;
    }

    @Override
    protected void initView() {
        llBatteryItems = (LinearLayout) findView(R.id.ll_battery_items);
        ivClose = (ImageView) findView(R.id.iv_close, v -> {
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
        tvNote = (TextView) findView(R.id.tv_note);

        initBatteryItems();

        tvNote.setText(getActivity().getString(R.string.battery_note, getActivity().getString(R.string.device_brand_name)));
    }

    private void initBatteryItems() {
        // Clearing first means that a repeated call rebuilds the five rows rather than appending
        // duplicates.
        llBatteryItems.removeAllViews();

        // The rows run from full to needing charge in this fixed order. The last row has an empty
        // duration, which createBatteryItemView uses to hide the runtime text.
        BatteryItem[] items = new BatteryItem[]{
                new BatteryItem(R.drawable.icon_mdl_sb_small,
                        getActivity().getString(R.string.battery_full),
                        getActivity().getString(R.string.battery_duration_20_30h)),
                new BatteryItem(R.drawable.icon_gdl_sb_small,
                        getActivity().getString(R.string.battery_high),
                        getActivity().getString(R.string.battery_duration_10_20h)),
                new BatteryItem(R.drawable.icon_zddl_sb_small,
                        getActivity().getString(R.string.battery_medium),
                        getActivity().getString(R.string.battery_duration_3_10h)),
                new BatteryItem(R.drawable.icon_zddl_sb_small_2,
                        getActivity().getString(R.string.battery_low),
                        getActivity().getString(R.string.battery_duration_less_3h)),
                new BatteryItem(R.drawable.icon_xycd_sb_small,
                        getActivity().getString(R.string.battery_need_charge),
                        "")
        };

        for (BatteryItem item : items) {
            View itemView = createBatteryItemView(item);
            llBatteryItems.addView(itemView);
        }
    }

    private View createBatteryItemView(BatteryItem item) {
        // With a null parent, layout attributes on the item's root are not applied, so the
        // LinearLayout gives each row its default params.
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_battery_level, null);
        ImageView ivBattery = (ImageView) view.findViewById(R.id.iv_battery);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_status);
        TextView tvDuration = (TextView) view.findViewById(R.id.tv_duration);

        ivBattery.setImageResource(item.iconRes);
        tvStatus.setText(item.status);
        tvDuration.setText(item.duration);

        // An empty duration hides the runtime view entirely (GONE, taking no space). A non-empty
        // one sets it visible explicitly. The duration must not be null, because isEmpty is called
        // on it.
        if (item.duration.isEmpty()) {
            tvDuration.setVisibility(View.GONE);
        } else {
            tvDuration.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public static void show(Activity activity) {
        BatteryLevelPopup popup = new BatteryLevelPopup(activity);
        popup.showForAlpha();
    }

    /**
     * Plain holder for one row: a drawable id and two already-resolved strings.
     */
    private static class BatteryItem {
        int iconRes;
        String status;
        String duration;

        BatteryItem(int iconRes, String status, String duration) {
            this.iconRes = iconRes;
            this.status = status;
            this.duration = duration;
        }
    }
}
