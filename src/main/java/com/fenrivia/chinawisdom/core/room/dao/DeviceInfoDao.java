/*
 * Room data access for the device_info table: reads by id, serial, device number, user, SSID,
 * status and name, plus single-column updates and deletes. The current-device flag and the
 * recording flag are plain columns that callers keep consistent, for example by running
 * clearAllCurrentDevice before setCurrentDevice so older flags do not survive. LiveData methods
 * re-run their query and emit again whenever the table changes, while the other methods return
 * their result directly to the caller.
 */
package com.fenrivia.chinawisdom.core.room.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.fenrivia.chinawisdom.core.room.entity.DeviceInfoEntity;

import java.util.List;

@Dao
public interface DeviceInfoDao {

    // ==================== 查询方法 ====================

    @Query("SELECT * FROM device_info ORDER BY id DESC")
    List<DeviceInfoEntity> getAll();

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM device_info WHERE id = :id")
    DeviceInfoEntity getById(long id);

    /**
     * The entity declares no unique index on device_sn, so several rows may share a serial; LIMIT
     * 1 without ORDER BY leaves the choice of row to SQLite.
     */
    @Query("SELECT * FROM device_info WHERE device_sn = :deviceSn LIMIT 1")
    DeviceInfoEntity getByDeviceSn(String deviceSn);

    @Query("SELECT * FROM device_info WHERE device_no = :deviceNo LIMIT 1")
    DeviceInfoEntity getByDeviceNo(String deviceNo);

    /**
     * The boolean column is stored as 1 or 0, so this matches rows flagged true; if more than one
     * row is flagged, the query does not fix which one is returned.
     */
    @Query("SELECT * FROM device_info WHERE is_current_device = 1 LIMIT 1")
    DeviceInfoEntity getCurrentDevice();

    @Query("SELECT * FROM device_info WHERE user_staff = :userStaff")
    List<DeviceInfoEntity> getByUserStaff(String userStaff);

    @Query("SELECT * FROM device_info WHERE ssid = :ssid")
    List<DeviceInfoEntity> getBySsid(String ssid);

    @Query("SELECT * FROM device_info WHERE device_status = :deviceStatus")
    List<DeviceInfoEntity> getByDeviceStatus(int deviceStatus);

    /**
     * Substring match built by concatenation: name "abc" becomes the pattern %abc% and matches
     * "xabcx"; SQLite LIKE ignores ASCII case, and any % or _ inside name also acts as a wildcard.
     */
    @Query("SELECT * FROM device_info WHERE name LIKE '%' || :name || '%'")
    List<DeviceInfoEntity> getByName(String name);

    /**
     * Counts rows, not distinct devices, so two rows with the same serial under one user count as
     * two.
     */
    @Query("SELECT COUNT(*) FROM device_info WHERE user_staff = :userStaff")
    int getCountByUserStaff(String userStaff);

    @Query("SELECT COUNT(*) FROM device_info")
    int getCount();

    // LiveData 查询
    @Query("SELECT * FROM device_info WHERE is_current_device = 1 AND user_staff = :userStaff LIMIT 1")
    LiveData<DeviceInfoEntity> getByDeviceLive(String userStaff);

    /**
     * Emits null while no row has the serial, and emits again after any write to device_info, not
     * only writes to this row.
     */
    @Query("SELECT * FROM device_info WHERE device_sn = :deviceSn LIMIT 1")
    LiveData<DeviceInfoEntity> getByDeviceSnLive(String deviceSn);

    // ==================== 插入方法 ====================

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(DeviceInfoEntity device);

    /**
     * REPLACE resolves a primary-key clash by deleting the old row and inserting the new one; the
     * returned row ids follow the input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertAll(List<DeviceInfoEntity> devices);

    // ==================== 更新方法 ====================

    @Update
    int update(DeviceInfoEntity device);

    /**
     * Resets the flag on every row; run it before setCurrentDevice or setCurrentDeviceById, since
     * those only set 1 and never clear other rows.
     */
    @Query("UPDATE device_info SET is_current_device = 0")
    int clearAllCurrentDevice();

    /**
     * Flags every row with this serial and returns 0 when none match, which lets a caller detect
     * an unknown serial.
     */
    @Query("UPDATE device_info SET is_current_device = 1 WHERE device_sn = :deviceSn")
    int setCurrentDevice(String deviceSn);

    /**
     * Room binds the boolean as 1 or 0, matching how the entity stores the flag.
     */
    @Query("UPDATE device_info SET is_current_device = :isCurrent WHERE id = :id")
    int updateCurrentDeviceStatus(long id, boolean isCurrent);

    @Query("UPDATE device_info SET device_status = :deviceStatus WHERE id = :id")
    int updateDeviceStatus(long id, int deviceStatus);

    /**
     * Touches every row carrying the serial; the returned count shows how many.
     */
    @Query("UPDATE device_info SET device_status = :deviceStatus WHERE device_sn = :deviceSn")
    int updateDeviceStatusBySn(String deviceSn, int deviceStatus);

    @Query("UPDATE device_info SET name = :name WHERE id = :id")
    int updateDeviceName(long id, String name);

    @Query("UPDATE device_info SET token = :token WHERE id = :id")
    int updateDeviceToken(long id, String token);

    @Query("UPDATE device_info SET token = :token WHERE device_sn = :deviceSn")
    int updateDeviceTokenBySn(String deviceSn, String token);

    @Query("UPDATE device_info SET ssid = :ssid WHERE id = :id")
    int updateDeviceSsid(long id, String ssid);

    /**
     * Same effect as setCurrentDevice but keyed by the primary key, so it flags at most one row.
     */
    @Query("UPDATE device_info SET is_current_device = 1 WHERE id = :id")
    int setCurrentDeviceById(long id);

    // ==================== 删除方法 ====================

    @Delete
    int delete(DeviceInfoEntity device);

    /**
     * Returns 0 when the id does not exist rather than failing.
     */
    @Query("DELETE FROM device_info WHERE id = :id")
    int deleteById(long id);

    @Query("DELETE FROM device_info WHERE device_sn = :deviceSn")
    int deleteByDeviceSn(String deviceSn);

    @Query("DELETE FROM device_info")
    int deleteAll();

    // ==================== 业务查询方法 ====================

    @Query("SELECT * FROM device_info WHERE device_status = 0")
    List<DeviceInfoEntity> getOfflineDevices();

    /**
     * Status codes 0, 1 and 2 are fixed literals in these three queries, so they must stay in step
     * with the values written through updateDeviceStatus and updateDeviceStatusBySn.
     */
    @Query("SELECT * FROM device_info WHERE device_status = 1")
    List<DeviceInfoEntity> getConnectingDevices();

    @Query("SELECT * FROM device_info WHERE device_status = 2")
    List<DeviceInfoEntity> getConnectedDevices();

    /**
     * Returns a row count rather than a boolean; any value above 0 means the serial is present,
     * and it can exceed 1 because the serial is not unique.
     */
    @Query("SELECT COUNT(*) FROM device_info WHERE device_sn = :deviceSn")
    int checkDeviceSnExists(String deviceSn);

    // ==================== 录音状态相关方法 ====================

    /**
     * 根据deviceSn查询录音状态
     *
     * @param deviceSn 设备序列号
     * @return 录音状态（0=未录音，1=录音中）
     */
    @Query("SELECT is_recording FROM device_info WHERE device_sn = :deviceSn LIMIT 1")
    int getRecordingStatusBySn(String deviceSn);

    /**
     * 根据deviceSn更新录音状态
     *
     * @param deviceSn    设备序列号
     * @param isRecording 录音状态（0=未录音，1=录音中）
     * @return 影响的行数
     */
    @Query("UPDATE device_info SET is_recording = :isRecording WHERE device_sn = :deviceSn")
    int updateRecordingStatusBySn(String deviceSn, int isRecording);

    /**
     * 获取所有录音中的设备
     *
     * @return 录音中的设备列表
     */
    @Query("SELECT * FROM device_info WHERE is_recording = 1")
    List<DeviceInfoEntity> getRecordingDevices();

    /**
     * 清除所有设备的录音状态（设置为未录音）
     *
     * @return 影响的行数
     */
    @Query("UPDATE device_info SET is_recording = 0")
    int clearAllRecordingStatus();
}
