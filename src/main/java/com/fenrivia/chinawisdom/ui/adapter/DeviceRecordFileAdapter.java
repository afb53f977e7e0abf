/*
 * Shows a list of TaskRecordEntity rows in a RecyclerView. Each row shows the file name (or a
 * placeholder when it is blank), the creation date and the size in readable units, plus a download
 * button that hands that row's entity to the registered listener. setData swaps the whole list and
 * redraws every row. The listener is read when the click happens, so it can be set before or after
 * rows are bound.
 */
package com.fenrivia.chinawisdom.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 设备录音文件列表适配器
 */
public class DeviceRecordFileAdapter extends RecyclerView.Adapter<DeviceRecordFileAdapter.ViewHolder> {

    /**
     * Starts as an empty list so getItemCount returns 0 before setData is ever called.
     */
    private List<TaskRecordEntity> dataList = new ArrayList<>();
    private OnDownloadClickListener onDownloadClickListener;
    private Context context;

    public DeviceRecordFileAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<TaskRecordEntity> dataList) {
        // The caller's list is kept by reference, and null becomes an empty list; a later change
        // to that list is not shown until setData or another notify call is made.
        this.dataList = dataList != null ? dataList : new ArrayList<>();
        // A full refresh rebinds every row with no item animations.
        notifyDataSetChanged();
    }

    public void setOnDownloadClickListener(OnDownloadClickListener listener) {
        this.onDownloadClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; the parent is
        // still passed so the layout params in the XML apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_device_record_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TaskRecordEntity item = dataList.get(position);

        // 文件名为空时显示默认名称
        String fileName = item.getFileName();
        if (fileName == null || fileName.isEmpty()) {
            fileName = "未知文件";
        }
        holder.tvFileName.setText(fileName);

        // 组合日期和大小显示
        String dateTime = formatDate(item.getCreateTime());
        String size = formatFileSize(item.getFileLen());
        holder.tvFileInfo.setText(dateTime + "  |  " + size);

        // 点击下载按钮
        holder.btnDownload.setOnClickListener(v -> {
            if (onDownloadClickListener != null) {
                onDownloadClickListener.onDownloadClick(item);
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * 格式化日期 - 只显示日期 yyyy-MM-dd
     */
    private String formatDate(long timestamp) {
        // The timestamp is read as milliseconds since the epoch and shown to the day in the
        // device's default time zone; a new formatter is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }

    /**
     * 格式化文件大小 - 带单位
     */
    private String formatFileSize(long bytes) {
        // Each unit starts at the next power of 1024: 1023 gives "1023B", 1536 gives "1.50KB" and
        // 1048576 gives "1.00MB". The decimal separator follows the default locale.
        if (bytes < 1024) {
            return bytes + "B";
        } else if (bytes < 1024 * 1024) {
            double kb = bytes / 1024.0;
            return String.format(Locale.getDefault(), "%.2fKB", kb);
        } else if (bytes < 1024 * 1024 * 1024) {
            double mb = bytes / (1024.0 * 1024.0);
            return String.format(Locale.getDefault(), "%.2fMB", mb);
        } else {
            double gb = bytes / (1024.0 * 1024.0 * 1024.0);
            return String.format(Locale.getDefault(), "%.2fGB", gb);
        }
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(TaskRecordEntity item);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvFileName;
        TextView tvFileInfo;
        /**
         * The download control is a TextView that acts as a button.
         */
        TextView btnDownload;

        public ViewHolder(View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileInfo = itemView.findViewById(R.id.tv_file_info);
            btnDownload = itemView.findViewById(R.id.btn_download);
        }
    }
}
