/*
 * Shows synced recordings in a ListAdapter that diffs rows by the file's session id and also uses
 * that id as the stable item id. Each bind fills in the title, which is the name saved in
 * RecordStatusCache or else the display name. It also fills in a start time taken from the session
 * id read as seconds, the brand name and the duration. It also sets the status text and colour and
 * the delete-button visibility from toStatusStyle. A retry button appears only when the upload or
 * photo step has an error. Long-press delete is turned off while a sync or any transfer step is
 * running. All callbacks go to an optional Listener.
 */
package com.fenrivia.chinawisdom.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.cache.RecordStatusCache;
import com.fenrivia.chinawisdom.ui.model.SyncFileInfo;
import com.fenrivia.chinawisdom.utils.TimeShowUtils;

public class SyncFile1Adapter extends ListAdapter<SyncFileInfo, SyncFile1Adapter.VH> {

    /**
     * Every callback has an empty default, so an implementation overrides only the events it
     * needs.
     */
    public interface Listener {
        default void onItemClick(SyncFileInfo item){
        }
        default void onDelete(SyncFileInfo item){
        }
        default void onLongClickDelete(SyncFileInfo item){
        }

        default void onRetry(SyncFileInfo item){

        }
    }

    private static final DiffUtil.ItemCallback<SyncFileInfo> DIFF = new DiffUtil.ItemCallback<SyncFileInfo>() {
        @Override
        public boolean areItemsTheSame(@NonNull SyncFileInfo oldItem, @NonNull SyncFileInfo newItem) {
            // Rows match when their session ids are equal. If either item has no fileInfo, the two
            // never match, so DiffUtil treats the row as removed and inserted rather than changed.
            return oldItem.getFileInfo() != null && newItem.getFileInfo() != null && oldItem.getFileInfo().getSessionId() == newItem.getFileInfo().getSessionId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull SyncFileInfo oldItem, @NonNull SyncFileInfo newItem) {
            // When isSameContents returns false, DiffUtil rebinds the matched row in place.
            return oldItem.isSameContents(newItem);
        }
    };

    private final Listener listener;

    public SyncFile1Adapter() {
        // With no listener, clicks are still sent to analytics but reach no callback.
        this(null);
    }

    public SyncFile1Adapter(Listener listener) {
        super(DIFF);
        this.listener = listener;
        // RecyclerView only allows this call while the adapter has no registered observers, so it
        // belongs in the constructor, before the adapter is attached.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        SyncFileInfo item = getItem(position);
        if (item != null && item.getFileInfo() != null) {
            // The int session id widens to a long item id. Rows without fileInfo get NO_ID.
            return item.getFileInfo().getSessionId();
        }
        return RecyclerView.NO_ID;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_sync1, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        SyncFileInfo item = getItem(position);
        if (item == null) {
            return;
        }
        // The session id also serves as the start time in seconds. Multiplying by 1000L keeps the
        // math in long; int math would overflow for ids above 2147483.
        final int timeTs = item.getFileInfo() != null ? item.getFileInfo().getSessionId() : 0;
        String startTime = TimeShowUtils.parseTimeTs(timeTs * 1000L);

        // The title stays null when fileInfo is missing, so the title view is cleared.
        String title = null;
        if (item.fileInfo != null) {
            RecordStatusCache.RecordFileStatus status = RecordStatusCache.getDeviceRecordStatus(
                    item.fileInfo.getDeviceSN(),
                    String.valueOf(timeTs));
            // A non-empty saved name from the cache, looked up by device serial and session id,
            // takes precedence over the file's display name.
            title = StrUtils.isEmpty(status.getSaveName()) ? item.fileInfo.getDisplayName() : status.getSaveName();
        }

        if (holder.tvTitle != null) {
            holder.tvTitle.setText(title);
        }
        if (holder.tvTime != null) {
            holder.tvTime.setText(startTime != null && !startTime.isEmpty() ? startTime : "未知时间");
        }

        String brand = holder.itemView.getContext().getString(R.string.device_brand_name);
        if (holder.tvDeviceName != null) {
            holder.tvDeviceName.setText(brand);
        }

        // ✅ 显示时长
        if (holder.tvDuration != null) {
            holder.tvDuration.setVisibility(View.VISIBLE);
            holder.tvDuration.setText(TimeShowUtils.parseDurationFrom(item.duration()));
        }

        // A single style object drives the status text, its colour and whether delete is offered,
        // so those three always agree for a row.
        SyncFileInfo.StatusStyle style = item.toStatusStyle(holder.itemView.getContext());
        if (holder.tvStatus != null) {
            holder.tvStatus.setText(style.getText());
            holder.tvStatus.setTextColor(ColorUtils.getColor(style.getColorRes()));
        }

        if (holder.btnDelete != null) {
            holder.btnDelete.setVisibility(style.isShowDelete() ? View.VISIBLE : View.GONE);
            // The delete handler is set even when the button is hidden, so it is always bound to
            // the current item.
            holder.btnDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onDelete(item);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            });
        }

        if (holder.btnUpload != null) {
            // Retry is offered when either the upload step or the photo step has a non-empty error
            // message.
            boolean showRetry = (item.uploadState.error != null && !StrUtils.isEmpty(item.uploadState.error))
                    || (item.photosState.error != null && !StrUtils.isEmpty(item.photosState.error));
            holder.btnUpload.setVisibility(showRetry ? View.VISIBLE : View.GONE);
            if (showRetry) {
                holder.btnUpload.setOnClickListener(v -> {
                    if (listener != null) listener.onRetry(item);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                });
            } else {
                // Clearing the handler stops a recycled row from keeping the retry action of an
                // item it showed before.
                holder.btnUpload.setOnClickListener(null);
            }
        }

        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });

        boolean isSyncing = item.syncState.isDoing;
        // The report step counts as a transfer even though it has no button of its own.
        boolean isTransferring = item.uploadState.isDoing || item.photosState.isDoing || item.reportState.isDoing;
        if (isSyncing || isTransferring) {
            // While any step is running, long press does nothing, so a delete cannot start in the
            // middle of a transfer.
            holder.itemView.setOnLongClickListener(null);
        } else {
            holder.itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onLongClickDelete(item);
                }
                // Returning true consumes the long press, so the normal item click does not fire
                // after it.
                return true;
            });
        }
    }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvStatus;
        TextView tvDeviceName;
        TextView tvTime;
        TextView tvDuration;
        View btnDelete;
        View btnRetry;
        View btnUpload;

        VH(@NonNull View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_title);
            tvStatus = v.findViewById(R.id.tv_state);
            tvDeviceName = v.findViewById(R.id.tv_device_name);
            tvTime = v.findViewById(R.id.tv_start_time);
            tvDuration = v.findViewById(R.id.tv_duration);
            btnDelete = v.findViewById(R.id.btn_delete);
            btnRetry = v.findViewById(R.id.btn_retry);
            btnUpload = v.findViewById(R.id.btn_upload);
        }
    }
}
