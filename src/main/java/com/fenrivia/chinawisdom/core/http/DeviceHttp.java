/*
 * Wraps the app's device HTTP calls and the device record types they exchange. Most requests build
 * a body map, nest it under a "params" key, turn it into JSON with Gson, and send it through
 * XyHttpUtils with the shared headers from HttpHeadConfig and a connect timeout of 3000. Results
 * reach callers through listener callbacks. In the methods that read the response themselves, null
 * or false stands for every kind of failure. addBineDevice and renameDevice show a LoadingPopup
 * while the request runs and dismiss it on both success and error. RecordDevice also handles local
 * storage, creating a new RecordDeviceDbHelper from the given context for each call.
 */
package com.fenrivia.chinawisdom.core.http;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.syvivel.common.base.popup.LoadingPopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.impl.OnTListener;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.fenrivia.chinawisdom.core.http.config.ApiConfig;
import com.fenrivia.chinawisdom.core.http.config.HttpHeadConfig;
import com.fenrivia.chinawisdom.db.RecordDeviceDbHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

public class DeviceHttp {

    /**
     * Holds the popup created by the latest addBineDevice call that received an activity; both of
     * that call's callbacks dismiss whatever this field refers to when they run. A call with a
     * null activity leaves the field as it was.
     */
    LoadingPopup loadingPopup = null;

    //查询设备令牌
    public void fetchDeviceToken(Activity activity, String deviceType, OnStringListener onStringListener) {
        Map<String, Object> order = new HashMap<>();
        order.put("deviceType", "ailin_juxing");

        // Wrapping the fields gives a body such as {"params":{"deviceType":"ailin_juxing"}}, the
        // envelope used by every JSON request in this class.
        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        // The listener is typed to String, so the response body arrives as the token string
        // itself.
        XyHttpUtils.post(ApiConfig.FETCH_DEVICE_TOKEN)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                             @Override
                             protected void onSuccess(String token) {
                                 // Null, empty and whitespace-only tokens all become null, so
                                 // callers need a single null check. For example, "  " trims to ""
                                 // and yields null, while " abc " passes the check and is handed
                                 // on untrimmed.
                                 if (token == null) {
                                     onStringListener.callback(null);
                                     return;
                                 }
                                 if (token.trim().isEmpty()) {
                                     onStringListener.callback(null);
                                     return;
                                 }
                                 onStringListener.callback(token);
                             }

                             @Override
                             protected void onError(String errorMsg, Exception error) {
                                 // Request or parsing failures also map to null, so a caller
                                 // cannot tell a failed request from a missing token.
                                 onStringListener.callback(null);
                             }
                         }
                );
    }

    //查询设备绑定状态
    public void fetchDeviceState(String deviceSN, OnXyTListener<DeviceBindStateRsp> onXyTListener) {
        // The caller's listener receives the response directly, so parsing and error handling are
        // left to it. The body sends the key "deviceSn", while the response type names its field
        // deviceSN.
        Map<String, Object> order = new HashMap<>();
        order.put("deviceSn", deviceSN);
        order.put("deviceType", "ailin_juxing");

        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        XyHttpUtils.post(ApiConfig.QUERY_DEVICE_BIND_STATE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .noCache()
                .execute(onXyTListener);
    }

    //获取设备信息
    public void getDeviceInfo(String deviceSn, OnTListener<RecordDevice> onTListener) {
        // The serial is sent twice: appended to the DEVICE_INFO URL and again inside the JSON
        // params of this GET.
        Map<String, Object> order = new HashMap<>();
        order.put("deviceSn", deviceSn);

        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        XyHttpUtils.get(ApiConfig.DEVICE_INFO + deviceSn)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .noCache()
                .execute(new OnXyTListener<RecordDevice>(RecordDevice.class) {
                             @Override
                             protected void onSuccess(RecordDevice recordDevice) {
                                 // A null body and a request error both reach the caller as null,
                                 // so null means that no device info is available in either case.
                                 if (recordDevice == null) {
                                     onTListener.callback(null);
                                     return;
                                 }
                                 recordDevice.getName();
                                 onTListener.callback(recordDevice);
                             }

                             @Override
                             protected void onError(String errorMsg, Exception error) {
                                 onTListener.callback(null);
                             }
                         }
                );
    }

    //添加绑定设备
    public void addBineDevice(Activity activity, String name, String deviceSn, String deviceType, String token, String color, OnStringListener onStringListener) {
        // The popup is created only when an activity is given, so this call can also run without
        // any UI.
        if (activity != null){
            loadingPopup = new LoadingPopup(activity);
            loadingPopup.show();
        }

        Map<String, Object> order = new HashMap<>();
        order.put("name", name);
        order.put("deviceSn", deviceSn);
        order.put("deviceType", deviceType);
        order.put("token", token);
        order.put("color",color);
        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        XyHttpUtils.post(ApiConfig.BIND_DEVICE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                             // The parameter is named token but holds whatever the bind endpoint
                             // returns. The same null and blank rule as fetchDeviceToken decides
                             // between passing null and passing the raw value.
                             @Override
                             protected void onSuccess(String token) {
                                 // The popup is dismissed before the listener runs, so it is
                                 // already gone even if the callback opens new UI or throws.
                                 if (loadingPopup != null){
                                     loadingPopup.dismiss();
                                 }

                                 if (token == null) {
                                     onStringListener.callback(null);
                                     return;
                                 }
                                 if (token.trim().isEmpty()) {
                                     onStringListener.callback(null);
                                     return;
                                 }
                                 onStringListener.callback(token);
                             }

                             @Override
                             protected void onError(String errorMsg, Exception error) {
                                 if (loadingPopup != null){
                                     loadingPopup.dismiss();
                                 }
                                 onStringListener.callback(null);
                             }
                         }
                );
    }

    //解绑设备
    public void unbindDevice(Activity activity, String deviceNo, OnBooleanListener onBooleanListener) {
        // The device number goes into the URL path as UNBIND_DEVICE + "/" + deviceNo, and no body
        // is sent.
        XyHttpUtils.del(ApiConfig.UNBIND_DEVICE + "/" + deviceNo)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .execute(new OnXyTListener<String>(String.class) {
                             @Override
                             protected void onSuccess(String result) {
                                 // Only the exact body "true" counts as success. Anything else,
                                 // such as "false" or an empty body, is passed to onError, so both
                                 // kinds of failure end in callback(false).
                                 if (StrUtils.equals(result, "true")) {
                                     onBooleanListener.callback(true);
                                     return;
                                 }
                                 onError("解绑失败", null);
                             }

                             @Override
                             protected void onError(String errorMsg, Exception error) {
                                 onBooleanListener.callback(false);
                             }
                         }
                );
    }

    //获取设备列表
    public void getDeviceList(OnXyTListener<DevicePageResponse> onXyTListener) {
        // Requests page 1 with a page size of 100, so a caller that needs every device can compare
        // the size of records with total in the response.
        Map<String, Object> order = new HashMap<>();
        order.put("size", 100);
        order.put("current", 1);

        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        XyHttpUtils.post(ApiConfig.DEVICE_LIST)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .execute(onXyTListener);
    }

    //设备重命名
    public void renameDevice(Activity activity, String deviceNo, String deviceName, OnBooleanListener onBooleanListener) {
        // The body pairs the new name with the device number, for example
        // {"params":{"name":"Kitchen","deviceNo":"D1"}}.
        Map<String, Object> order = new HashMap<>();
        order.put("name", deviceName);
        order.put("deviceNo", deviceNo);

        Map<String, Object> map = new HashMap<>();
        map.put("params", order);

        // This popup is a local variable, not the field, so it does not touch the popup used by
        // addBineDevice. Unlike there, activity is passed straight to the constructor without a
        // null check.
        LoadingPopup loadingPopup = new LoadingPopup(activity);
        loadingPopup.show();
        XyHttpUtils.post(ApiConfig.RENAME_DEVICE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map))
                .execute(new OnXyTListener<String>(String.class) {
                             @Override
                             protected void onSuccess(String result) {
                                 loadingPopup.dismiss();
                                 // Uses the same exact-"true" rule as unbindDevice. Any other body
                                 // goes through onError, which calls dismiss again and reports
                                 // false.
                                 if (StrUtils.equals(result, "true")) {
                                     onBooleanListener.callback(true);
                                     return;
                                 }
                                 onError("上传声纹失败", null);
                             }

                             @Override
                             protected void onError(String errorMsg, Exception error) {
                                 loadingPopup.dismiss();
                                 onBooleanListener.callback(false);
                             }
                         }
                );
    }


    @Data
    public static class DeviceBindStateRsp {
        public String userNo;
        public String phone;
        public String email;
        public String aliasId;
        /**
         * Bind state code. hasBound treats only 1 as bound, so any other value, including the int
         * default 0 when the key is missing from the JSON, reads as unbound.
         */
        public int state;
        public String deviceSN;
        public String deviceType;

        // Returns true if state is 1
        public boolean hasBound() {
            return state == 1;
        }
    }

    /**
     * Page wrapper for getDeviceList. Its fields are private, so callers use the Lombok getters.
     * records stays null if the response has no such key.
     */
    @Data
    public static class DevicePageResponse {
        private List<RecordDevice> records;  // 设备列表
        private int total;                   // 总数
        private int size;                    // 每页大小
        private int current;                 // 当前页
    }

    /**
     * The same shape serves as the getDeviceInfo response, as an element of DevicePageResponse and
     * as the row type handed to RecordDeviceDbHelper. Renaming a field therefore changes both the
     * JSON mapping and what the helper receives.
     */
    @Data
    public static class RecordDevice {
        public String name;        // 设备名称
        public String deviceNo;   // 设备编号
        public String deviceSn;    // 设备序列号
        public String token;       // 设备令牌
        public String deviceType;  // 设备类型
        public String color;       // 设备颜色

        // 保存设备到数据库
        public boolean saveToDb(Context context) {
            // Each database method creates its own helper from the given context and returns or
            // forwards the helper's result unchanged.
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            return helper.saveDevice(this);
        }

        // 异步保存设备到数据库
        public void saveToDbAsync(Context context, RecordDeviceDbHelper.DbCallback<Boolean> callback) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.saveDeviceAsync(this, callback);
        }

        // 从数据库删除设备
        public boolean removeFromDb(Context context) {
            // Without a serial there is no key to delete by, so the method returns false without
            // touching the database.
            if (deviceSn == null) {
                return false;
            }
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            return helper.removeDevice(deviceSn);
        }

        // 异步从数据库删除设备
        public void removeFromDbAsync(Context context, RecordDeviceDbHelper.DbCallback<Boolean> callback) {
            if (deviceSn == null) {
                // The callback is optional. When it is present it receives false plus an
                // IllegalArgumentException, and the helper is never called.
                if (callback != null) {
                    callback.onResult(false, new IllegalArgumentException("deviceSn is null"));
                }
                return;
            }
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.removeDeviceAsync(deviceSn, callback);
        }

        // 根据deviceSn从数据库加载设备
        public static RecordDevice loadFromDb(Context context, String deviceSn) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            // The lookup is keyed by serial. The result for an unknown serial is whatever the
            // helper returns.
            return helper.getDevice(deviceSn);
        }

        // 异步根据deviceSn从数据库加载设备
        public static void loadFromDbAsync(Context context, String deviceSn, RecordDeviceDbHelper.DbCallback<RecordDevice> callback) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.getDeviceAsync(deviceSn, callback);
        }

        // 从数据库加载所有设备
        public static java.util.List<RecordDevice> loadAllFromDb(Context context) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            return helper.getAllDevices();
        }

        // 异步从数据库加载所有设备
        public static void loadAllFromDbAsync(Context context, RecordDeviceDbHelper.DbCallback<java.util.List<RecordDevice>> callback) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.getAllDevicesAsync(callback);
        }

        // 批量保存设备到数据库
        public static boolean saveAllToDb(Context context, java.util.List<RecordDevice> devices) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            // The whole list goes to the helper in a single call, so how an empty or null list is
            // handled is decided by the helper.
            return helper.saveDevices(devices);
        }

        // 异步批量保存设备到数据库
        public static void saveAllToDbAsync(Context context, java.util.List<RecordDevice> devices, RecordDeviceDbHelper.DbCallback<Boolean> callback) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.saveDevicesAsync(devices, callback);
        }

        // 清空数据库中的所有数据
        public static boolean clearAllFromDb(Context context) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            // Removes every stored device, not only one record, which is why this method is static
            // rather than tied to an instance.
            return helper.clearAllDevices();
        }

        // 异步清空数据库中的所有数据
        public static void clearAllFromDbAsync(Context context, RecordDeviceDbHelper.DbCallback<Boolean> callback) {
            RecordDeviceDbHelper helper = new RecordDeviceDbHelper(context);
            helper.clearAllDevicesAsync(callback);
        }
    }

}
