/*
 * Builds the current user's entity from the UserData store and keeps a copy through BaseCache
 * under the key USER. The token comes from the user settings. The profile and the staff list come
 * from the stored user info, and the first staff supplies corp and staff. getUser, isLogin and
 * isMyself rebuild the entity from UserData on every call and do not read the stored copy.
 * setToken, clearUserData and refreshUserCache write to the store through update.
 */
package com.fenrivia.chinawisdom.core.http.cache;

import android.content.Context;

import com.syvivel.common.utils.StrUtils;
import com.fenrivia.chinawisdom.core.base.BaseCache;
import com.fenrivia.chinawisdom.userdata.DBStaff;
import com.fenrivia.chinawisdom.userdata.DBUserInfo;
import com.fenrivia.chinawisdom.userdata.UserData;
import com.fenrivia.chinawisdom.userdata.UserSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class UserCache extends BaseCache<UserCache.UserEntity> {

    /**
     * 用户数据加载回调接口
     */
    public interface UserDataCallback {
        void onUserDataLoaded(UserEntity userEntity);
    }

    public UserCache() {
        super(UserEntity.class);
    }

    public UserCache(Context context, BaseCache.OnCacheTListener<UserEntity> onCacheTListener) {
        super(context, UserEntity.class, onCacheTListener);
    }

    @Override
    public String getKey() {
        return "USER";
    }

    /**
     * The entity written here has only the token set, and all its other fields are null.
     */
    public static void setToken(String token){
        UserCache.UserEntity userEntity = new UserCache.UserEntity();
        userEntity.setToken(token);
        new UserCache().update(userEntity);
    }

    public static void clearUserData(){
        new UserCache().update(null);
    }

    /**
     * 异步加载用户数据（带回调）
     * @param callback 加载完成后的回调
     */
    public static void loadUserFromUserDataAsync(UserDataCallback callback) {
        // The load runs on a new thread, and the callback is invoked on that same thread, so UI
        // work must be posted back to the main thread. With a null callback the data is loaded and
        // then discarded.
        new Thread(() -> {
            UserEntity userEntity = loadUserFromUserData();
            if (callback != null) {
                callback.onUserDataLoaded(userEntity);
            }
        }).start();
    }

    public static void refreshUserCache() {
        // The load runs synchronously on the caller's thread before the result is written through
        // update.
        UserEntity freshUser = loadUserFromUserData();
        new UserCache().update(freshUser);
    }

    public static void clearUserCache() {

    }

    /**
     * 从UserData加载用户数据，构建UserEntity
     * @return 构建后的UserEntity对象，如果获取失败则返回默认的空对象
     */
    public static UserEntity loadUserFromUserData() {
        // Any exception during loading yields an entity whose fields are all null, so isLogin then
        // reports false.
        try {
            UserEntity userEntity = new UserEntity();

            // 1. 设置token - 从UserData的UserSettings中获取
            UserSettings userSettings = UserData.getUserSettingsSync();
            if (userSettings != null) {
                userEntity.setToken(userSettings.getToken());
            }

            // 2. 构建UserInfo - 从UserData的UserInfo中转换
            DBUserInfo userInfo = UserData.getUserInfoSync();
            if (userInfo != null) {
                UserInfo cacheUserInfo = new UserInfo();
                cacheUserInfo.setAvatar(userInfo.getAvatar());
                cacheUserInfo.setNickname(userInfo.getNickname());
                // userNo is filled from aliasId, so the two fields always hold the same value.
                cacheUserInfo.setUserNo(userInfo.getAliasId());
                cacheUserInfo.setPhone(userInfo.getPhone());
                cacheUserInfo.setAliasId(userInfo.getAliasId());

                // 转换staffs数据
                if (userInfo.getStaffs() != null && !userInfo.getStaffs().isEmpty()) {
                    List<Staffs> staffsList = new ArrayList<>();
                    for (DBStaff dbStaff : userInfo.getStaffs()) {
                        Staffs staff = new Staffs();
                        staff.setFlag(dbStaff.getFlag());
                        staff.setCopeNo(dbStaff.getCopeNo());
                        staff.setStaffCode(dbStaff.getStaffCode());
                        staff.setCorpName(dbStaff.getCorpName());
                        staff.setLogo(dbStaff.getLogo());
                        // A null isNew maps to false, because the cache field is a primitive
                        // boolean and unboxing null would throw.
                        staff.setNew(dbStaff.isNew() != null ? dbStaff.isNew() : false);
                        staffsList.add(staff);
                    }
                    cacheUserInfo.setStaffs(staffsList);

                    // 设置corp和staff到UserEntity（使用第一个staff的数据）
                    DBStaff firstStaff = userInfo.getStaffs().get(0);
                    userEntity.setCorp(firstStaff.getCopeNo());
                    userEntity.setStaff(firstStaff.getStaffCode());
                }

                userEntity.setUserInfo(cacheUserInfo);
            }

            return userEntity;
        } catch (Exception e) {
            e.printStackTrace();
            // 加载失败时返回默认的空对象
            return new UserEntity();
        }
    }

    public static boolean isNotLogin(){
        return !isLogin();
    }

    public static boolean isLogin(){
        // The user counts as logged in when the freshly loaded token is not empty, so the result
        // follows the current UserSettings.
        return StrUtils.isNotEmpty(getUser().getToken());
    }

    /**
     * 从UserData加载当前用户的UserEntity
     * @return UserEntity对象，如果获取失败则返回默认的空对象
     */
    public static UserEntity getUser(){
        return loadUserFromUserData();
    }

    public static boolean isMyself(String aliasId) {
        // A null or empty id never matches, even when the stored aliasId is also empty.
        if (aliasId == null || aliasId.isEmpty()) {
            return false;
        }
        UserInfo userInfo = getUser().getUserInfo();
        return userInfo != null && aliasId.equals(userInfo.getAliasId());
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class UserEntity {
        private String phone;
        private String token;
        private String corp;
        public String staff;
        private UserInfo userInfo;
    }

    @Data
    public static class UserInfo {
        private String avatar;
        private String nickname;
        private String phone;
        private String userNo;
        private String aliasId;
        private List<Staffs> staffs;
    }

    @Data
    public static class Staffs {
        private String flag;
        private String copeNo;
        private String staffCode;
        private String corpName;
        private String logo;
        /**
         * Lombok generates isNew() and setNew() for this field, which is why the loader calls
         * setNew.
         */
        private boolean isNew;
    }

}
