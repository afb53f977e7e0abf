/*
 * Room entity for one row of device_info, with public fields bound to the columns named in each
 * ColumnInfo and Lombok generating accessors, equals, hashCode and toString. The nested DeviceInfo
 * holder is a plain value class with no Room annotations.
 */
package com.fenrivia.chinawisdom.core.room.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.Data;

@Entity(tableName = "device_info")
@Data
public class DeviceInfoEntity {
    
    /**
     * An id of 0 on insert lets Room assign the next key, and the DAO's getAll sorts on this key
     * in descending order.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "user_staff")
    public String userStaff;

    @ColumnInfo(name = "device_info")
    public String deviceInfo;
    
    @ColumnInfo(name = "device_no")
    public String deviceNo;
    
    @ColumnInfo(name = "device_sn")
    public String deviceSn;
    
    @ColumnInfo(name = "device_status")
    public int deviceStatus;
    
    @ColumnInfo(name = "ssid")
    public String ssid;
    
    @ColumnInfo(name = "color")
    public String color;
    
    @ColumnInfo(name = "name")
    public String name;
    
    @ColumnInfo(name = "token")
    public String token;

    /**
     * Stored as integer 1 or 0, which is why the DAO queries compare it with 1.
     */
    @ColumnInfo(name = "is_current_device")
    public boolean isCurrentDevice = false;

    @ColumnInfo(name = "is_recording")
    public int isRecording = 0; // 0=未录音，1=录音中


    /**
     * Sets every column, including id; pass 0 as id to have a key generated on insert.
     */
    public DeviceInfoEntity(long id, String userStaff, String deviceInfo, String deviceNo, String deviceSn, int deviceStatus, String ssid, String color, String name, String token, boolean isCurrentDevice, int isRecording) {
        this.id = id;
        this.userStaff = userStaff;
        this.deviceInfo = deviceInfo;
        this.deviceNo = deviceNo;
        this.deviceSn = deviceSn;
        this.deviceStatus = deviceStatus;
        this.ssid = ssid;
        this.color = color;
        this.name = name;
        this.token = token;
        this.isCurrentDevice = isCurrentDevice;
        this.isRecording = isRecording;
    }

    public DeviceInfoEntity() {
        this.isCurrentDevice = false;
        this.isRecording = 0;
    }

    /**
     * Boxed types let each field stay null when a value is absent, unlike the primitive fields of
     * the entity.
     */
    @Data
    public static class DeviceInfo{
        public String version;            // 版本
        public Integer batteryPercent;    // 电量百分比
        public Long diskUsedKB;           // 已用存储(KB)
        public Long diskTotalKB;          // 总存储(KB)
        public Boolean usbEnabled;        // USB 是否启用
    }

}
