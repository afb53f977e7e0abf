/*
 * Shows upload-queue records in a RecyclerView row by row, turning each record's step, step
 * status, byte counts, file name and duration into a title, a time, a duration, a coloured status
 * line and an optional upload button. ListAdapter runs the DIFF callback on each submitted list:
 * rows match by record id, and they are rebound only when a displayed field changes. Stable ids
 * from getItemId tie holders to record ids. onBindViewHolder builds the status text through
 * getStatusInfo, uses shouldShowUploadButton and canLongPressDelete for button and gesture state,
 * and sends clicks to an optional Listener. The status also depends on the connected device serial
 * held in Ble3Info.deviceSn, which the diff does not compare.
 */
package com.fenrivia.chinawisdom.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.fenrivia.chinawisdom.R;
import com.fenrivia.chinawisdom.ble3.Ble3Info;
import com.fenrivia.chinawisdom.core.room.entity.TaskRecordEntity;

/**
 * 上传队列
 * ListAdapter + DiffUtil + stableId
 */
public class TaskRecordAdapter
        extends ListAdapter<TaskRecordEntity, TaskRecordAdapter.VH> {

    /* ===================== Diff 策略 ===================== */
    private static final DiffUtil.ItemCallback<TaskRecordEntity> DIFF =
            new DiffUtil.ItemCallback<TaskRecordEntity>() {

                // Matches a row to a record by id alone, the same value getItemId returns, so an
                // updated copy of a record moves or rebinds its row instead of replacing it.
                @Override
                public boolean areItemsTheSame(
                        @NonNull TaskRecordEntity oldItem,
                        @NonNull TaskRecordEntity newItem) {
                    // 行身份只看 id
                    return oldItem.getId() == newItem.getId();
                }

                // Title, duration and device serial are not compared, so a change only in those
                // fields leaves the row as it is until some other compared field changes or the
                // list is redrawn.
                @Override
                public boolean areContentsTheSame(
                        @NonNull TaskRecordEntity oldItem,
                        @NonNull TaskRecordEntity newItem) {

                    // 只比较影响 UI 的字段
                    return oldItem.getCurrentStep() == newItem.getCurrentStep()
                            && oldItem.getStepStatus() == newItem.getStepStatus()
                            && oldItem.getCurrentLen() == newItem.getCurrentLen()
                            && oldItem.getTotalLen() == newItem.getTotalLen()
                            && StrUtils.equals(oldItem.getFileName(), newItem.getFileName());
                }
            };

    /* ===================== Listener ===================== */
    public interface Listener {
        /**
         * Every callback has an empty default body, so a caller overrides only the events it
         * handles.
         */
        default void onItemClick(TaskRecordEntity e) {}
        default void onDelete(TaskRecordEntity e) {}
        default void onRetryUpload(TaskRecordEntity e) {}
        default void onLongClickDelete(TaskRecordEntity e) {}
    }

    /**
     * May be null; each click handler checks it before calling, so a null listener turns clicks
     * into no-ops apart from the tracking call.
     */
    private final Listener listener;

    /* ===================== 构造 ===================== */
    public TaskRecordAdapter() {
        // Used when rows only need to be displayed; taps and long presses reach no callback.
        this(null);
    }

    public TaskRecordAdapter(@Nullable Listener listener) {
        super(DIFF);
        this.listener = listener;
        // Stable ids must be turned on here, before the adapter is attached to a RecyclerView,
        // because RecyclerView rejects the change once observers are registered.
        setHasStableIds(true);
    }

    /* ===================== Stable ID ===================== */
    @Override
    public long getItemId(int position) {
        // NO_ID is returned for a null item, so a missing entry never takes a real record's id.
        TaskRecordEntity e = getItem(position);
        return e == null ? RecyclerView.NO_ID : e.getId();
    }

    /* ===================== ViewHolder ===================== */
    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the item view to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_sync1, parent, false);

        return new VH(view);
    }

    /* ===================== Bind ===================== */
    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {

        TaskRecordEntity entity = getItem(position);
        if (entity == null) return;

        // 标题
        String title = getTitleText(entity, holder.itemView.getContext());
        // Each holder view can be null when the layout lacks that id, so every view is checked
        // before it is used.
        if (holder.tvTitle != null) {
            holder.tvTitle.setText(title);
        }

        // 日期
        String dateTime = getTimeTextFromFileName(entity, holder.itemView.getContext());
        if (holder.tvTime != null) {
            holder.tvTime.setText(dateTime);
        }

        // 设备名
        String deviceName = holder.itemView.getContext().getString(R.string.device_brand_name);
        if (holder.tvDeviceName != null) {
            holder.tvDeviceName.setText(deviceName);
        }

        // 时长
        if (holder.tvDuration != null) {
            // The value is split as seconds. 3725 gives hour 1, minute 2 and second 5, so all
            // three parts appear. 60 gives no hour part, minute 1 and second 0. Hour and minute
            // parts are added only when they are non-zero, but seconds are always added.
            int duration = entity.getFileDuration();
            if (duration > 0) {
                holder.tvDuration.setVisibility(View.VISIBLE);

                String h = StrUtils.get(R.string.str_time_h);
                String m = StrUtils.get(R.string.str_time_m);
                String s = StrUtils.get(R.string.str_time_s);
                String str = "";

                int hour = duration / 3600;
                if (hour > 0) {
                    str = StrUtils.format("{}{}{} ", str, hour, h);
                }
                int minute = (duration % 3600) / 60;
                if (minute > 0) {
                    str = StrUtils.format("{}{}{} ", str, minute, m);
                }
                int second = duration % 60;
                str = StrUtils.format("{}{}{}", str, second, s);

                holder.tvDuration.setText(str);
            } else {
                // A zero or negative duration hides the view completely so it takes no space.
                holder.tvDuration.setVisibility(View.GONE);
            }
        }

        // 状态
        StatusInfo statusInfo = getStatusInfo(entity, holder.itemView.getContext());
        if (holder.tvStatus != null) {
            holder.tvStatus.setText(statusInfo.text);
            holder.tvStatus.setTextColor(ColorUtils.getColor(statusInfo.colorRes));
        }

        // 上传按钮
        boolean showUploadButton = shouldShowUploadButton(entity);
        // Holders are reused, so the click listener is set on each bind. Clearing it in the else
        // branch stops a recycled row from keeping another record's upload action.
        if (holder.btnUpload != null) {
            holder.btnUpload.setVisibility(showUploadButton ? View.VISIBLE : View.GONE);
            if (showUploadButton) {
                holder.btnUpload.setOnClickListener(view -> {
                    if (listener != null) listener.onRetryUpload(entity);
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                });
            } else {
                holder.btnUpload.setOnClickListener(null);
            }
        }

        // 删除按钮：隐藏删除按钮（仅保留长按删除）
        if (holder.btnDelete != null) {
            // The delete button is always hidden. Deletion goes only through the long press
            // handled below.
            holder.btnDelete.setVisibility(View.GONE);
        }

        // 点击
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) listener.onItemClick(entity);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        });

        // 长按
        if (canLongPressDelete(entity)) {
            // Returning true uses up the gesture, so the tap listener does not also fire after a
            // long press.
            holder.itemView.setOnLongClickListener(view -> {
                if (listener != null) listener.onLongClickDelete(entity);
                return true; // 返回 true 表示事件已处理，防止点击等其它行为被触发
            });
        } else {
            // Clearing the listener stops a reused holder from keeping a long press set for a
            // record that could be deleted.
            holder.itemView.setOnLongClickListener(null);
        }
    }

    /* ===================== 状态逻辑 ===================== */
    private StatusInfo getStatusInfo(TaskRecordEntity entity, Context context) {
        // The checks below run in priority order and return early. Moving one changes which
        // message wins, for example a missing file before a device mismatch.
        int step = entity.getCurrentStep();
        int status = entity.getStepStatus();
        int currentLen = entity.getCurrentLen();
        int totalLen = entity.getTotalLen();

        StatusInfo info = new StatusInfo();

        // 文件不存在
        if (step == 6) {
            info.colorRes = R.color.red_4040;
            info.text = context.getString(R.string.task_status_file_missing);
            return info;
        }

        // 同步前置状态：是否连接设备
        // 当前步骤为步骤1（文件同步）且处于进行中/待开始，
        // 且记录所属的设备序列号与当前连接的设备序列号不一致时，提示用户连接设备。
        if (step == 1 &&
                (status == 2 || status == 1)) {
            // A record with no device serial never gets the connect-device prompt. Any other
            // serial is compared with the serial of the currently connected device.
            String deviceSn = entity.getDeviceSn();
            if (deviceSn != null && StrUtils.notEquals(Ble3Info.deviceSn, deviceSn)) {
                info.colorRes = R.color.red_4040;
                info.text = context.getString(R.string.task_status_connect_device);
                return info;
            }
        }
        
        // 步骤2、3、4失败：显示上传失败
        if (status == 3 &&
            (step == 2 ||
             step == 3 ||
             step == 4)) {
            info.colorRes = R.color.red_4040;
            info.text = context.getString(R.string.task_upload_failed_network);
            return info;
        }
        
        // 特殊处理：步骤2（上传录音文件）处于待开始状态，显示橙色，状态文本为“待上传”
        if (status == 2 && step == 2) {
            info.colorRes = R.color.orange_9202;
            info.text = context.getString(R.string.sync_file_pending_upload);
            return info;
        }

        // 特殊处理：步骤1处于待开始或失败状态，显示“待同步”（橙色）
        if ((status == 2 || status == 3) &&
                step == 1) {
            info.colorRes = R.color.orange_9202;
            info.text = context.getString(R.string.sync_pending);
            return info;
        }

        String stepName = getStepName(step, context);

        // 根据记录的step和status合成UI状态显示
        switch (status) {
            // 成功
            case 0:
                info.colorRes = R.color.blue_5fd2;
                info.text = stepName + context.getString(R.string.task_status_success);
                break;
            // 失败
            case 3:
                // Failures at steps 1 to 4 have already returned above, so this branch handles
                // only steps 5 and higher, 0 and negative ones, whose names come from getStepName.
                info.colorRes = R.color.red_4040;
                // 根据失败步骤显示对应的失败文本
                if (stepName == context.getString(R.string.task_step_file_sync)) {
                    info.colorRes = R.color.orange_9202;
                    info.text = context.getString(R.string.sync_pending);
                } else {
                    info.text = stepName + context.getString(R.string.task_status_failed_retry);
                }
                break;
            // 待开始
            case 2:
                info.colorRes = R.color.orange_9202;
                // Steps 1 and 2 in this status have already returned, so this waiting text stays
                // only for steps outside 1 to 5. Steps 3 to 5 replace it with the uploading text.
                info.text = context.getString(R.string.task_status_waiting_prefix) + stepName;

                // 步骤3、4、5待开始时显示为上传中状态
                if (step == 3) {
                    // The uploading string is formatted with 0, and then the literal "...0%" is
                    // removed. The percentage disappears only if the formatted resource text
                    // contains exactly that sequence.
                    info.text = context.getString(R.string.task_uploading, stepName, 0).replace("...0%", "");
                    info.colorRes = R.color.blue_5fd2;
                } else if (step == 4) {
                    info.text = context.getString(R.string.task_uploading, stepName, 0).replace("...0%", "");
                    info.colorRes = R.color.blue_5fd2;
                } else if (step == 5) {
                    info.text = context.getString(R.string.task_uploading, stepName, 0).replace("...0%", "");
                    info.colorRes = R.color.blue_5fd2;
                }
                break;
            // 进行中（显示百分比）
            case 1:
                info.colorRes = R.color.blue_5fd2;
                // 只有前3步才显示进度
                if (needShowProgress(step)) {
                    // For example, currentLen 512 and totalLen 2048 give 25, which fills the
                    // percentage slot of the uploading string.
                    info.text = context.getString(R.string.task_uploading, stepName, calculateProgress(currentLen, totalLen));
                } else {
                    // Steps outside 1 to 3 report no byte progress, so the uploading text is shown
                    // without a percentage.
                    info.text = context.getString(R.string.task_uploading, stepName, 0).replace("...0%", "");
                }
                break;
            default:
                // Any status value outside 0 to 3 gets the unknown-status text in orange.
                info.colorRes = R.color.orange_9202;
                info.text = context.getString(R.string.task_status_unknown);
                break;
        }
        // 步骤2上传失败
        if (status == 3 && step == 2) {
            info.text = context.getString(R.string.task_upload_failed_network);
        }
        return info;
    }

    /**
     * 根据步骤获取步骤名称
     */
    private String getStepName(int step, Context context) {
        // Step values outside 1 to 5 get the unknown-step name, so the combined status strings
        // always have a name to insert.
        switch (step) {
            case 1:
                return context.getString(R.string.task_step_file_sync);
            case 2:
                return context.getString(R.string.task_step_file_upload);
            case 3:
                return context.getString(R.string.task_step_image_upload);
            case 4:
                return context.getString(R.string.task_step_submit_task);
            case 5:
                return context.getString(R.string.task_step_delete_file);
            default:
                return context.getString(R.string.task_step_unknown);
        }
    }

    /**
     * 计算进度百分比（0-100）
     */
    private int calculateProgress(int currentLen, int totalLen) {
        // The zero total check stops division by zero. The long cast stops currentLen * 100 from
        // overflowing int for large files. min caps the result, so currentLen 3000 with totalLen
        // 2000 gives 150, shown as 100.
        if (totalLen == 0) return 0;
        return Math.min((int) ((long) currentLen * 100 / totalLen), 100);
    }

    /**
     * 是否需要显示进度（只有前3步需要显示进度）
     */
    private boolean needShowProgress(int step) {
        return step == 1
                || step == 2
                || step == 3;
    }

    /**
     * 是否需要显示上传按钮（只在上传失败时显示）
     */
    private boolean shouldShowUploadButton(TaskRecordEntity entity) {
        // The button appears only for a failed step 2, 3 or 4. Any other combination, including a
        // failed step 1 or 5, hides it.
        int status = entity.getStepStatus();
        int step = entity.getCurrentStep();
        
        // 只在上传相关步骤失败时显示上传按钮
        if ((step == 2 ||
             step == 3 ||
             step == 4) &&
            status == 3) {
            return true;
        }
        
        return false;
    }

    /**
     * 是否可以长按删除
     */
    private boolean canLongPressDelete(TaskRecordEntity entity) {
        // Only a running step 1 or step 2 blocks deletion. Step 2 with status 1 gives false, step
        // 2 with status 3 gives true, and step 3 with status 1 gives true.
        int status = entity.getStepStatus();
        int step = entity.getCurrentStep();

        // 步骤1、2进行中时不允许删除
        return (step != 1 && step != 2)
                || status != 1;
    }

    /**
     * 获取显示标题文本
     *
     * @param entity  记录实体
     * @param context 上下文
     * @return 标题文本
     */
    private String getTitleText(TaskRecordEntity entity, Context context) {
        // 优先使用 title 字段
        String title = entity.getTitle();
        // A non-empty title is shown exactly as stored, with no date reformatting.
        if (!StrUtils.isEmpty(title)) return title;

        // 如果 title 为空，使用 fileName
        String fileName = entity.getFileName();
        if (StrUtils.isEmpty(fileName)) {
            return context.getString(R.string.task_unknown_file);
        }

        // 移除文件后缀
        if (fileName.endsWith(".asr")) {
            // Removes the four characters of the ".asr" suffix before parsing, so the rest can
            // match the date pattern.
            fileName = fileName.substring(0, fileName.length() - 4);
        }

        // 尝试将 yyyyMMdd_HHmmss 格式转换为 yyyy-MM-dd HH:mm:ss
        try {
            // New formatters are created on each call. The default lenient parse reads from the
            // start and may ignore trailing text, so a name that only begins with the pattern
            // still converts.
            java.text.SimpleDateFormat inputFormat =
                    new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
            java.text.SimpleDateFormat outputFormat =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            java.util.Date date = inputFormat.parse(fileName);
            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // 格式转换失败，返回原文件名
        }

        // A name that does not start with the date pattern is shown as it is, with the suffix
        // already removed.
        return fileName;
    }

    /**
     * 根据文件名获取时间文本
     *
     * @param entity  记录实体
     * @param context 上下文
     * @return 时间文本
     */
    private String getTimeTextFromFileName(TaskRecordEntity entity, Context context) {
        // Parses the same way as getTitleText, but when parsing fails it returns the unknown-time
        // text instead of the file name.
        String fileName = entity.getFileName();
        if (StrUtils.isEmpty(fileName)) {
            return context.getString(R.string.task_unknown_time);
        }

        // 移除文件后缀
        if (fileName.endsWith(".asr")) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }

        // 尝试将 yyyyMMdd_HHmmss 格式转换为 yyyy-MM-dd HH:mm:ss
        try {
            java.text.SimpleDateFormat inputFormat =
                    new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault());
            java.text.SimpleDateFormat outputFormat =
                    new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            java.util.Date date = inputFormat.parse(fileName);
            if (date != null) {
                return outputFormat.format(date);
            }
        } catch (Exception e) {
            // 格式转换失败，返回默认文本
        }

        return context.getString(R.string.task_unknown_time);
    }

    /* ===================== ViewHolder ===================== */
    static class VH extends RecyclerView.ViewHolder {

        /**
         * Each field is set by findViewById in the constructor and stays null when the inflated
         * layout has no matching id.
         */
        TextView tvTitle;
        TextView tvTime;
        TextView tvDeviceName;
        TextView tvDuration;
        TextView tvStatus;
        View btnDelete;
        View btnRetry;
        View btnUpload;

        VH(View itemView) {
            super(itemView);
            tvTitle      = itemView.findViewById(R.id.tv_title);
            tvStatus     = itemView.findViewById(R.id.tv_state);
            tvDeviceName = itemView.findViewById(R.id.tv_device_name);
            tvTime       = itemView.findViewById(R.id.tv_start_time);
            tvDuration   = itemView.findViewById(R.id.tv_duration);

            btnDelete    = itemView.findViewById(R.id.btn_delete);
            btnRetry     = itemView.findViewById(R.id.btn_retry);
            btnUpload    = itemView.findViewById(R.id.btn_upload);
        }
    }
    
    /**
     * 状态信息封装类
     */
    private static class StatusInfo {
        /**
         * A color resource id, turned into a color by ColorUtils.getColor when the status is
         * bound.
         */
        int colorRes;
        String text;
    }
}
