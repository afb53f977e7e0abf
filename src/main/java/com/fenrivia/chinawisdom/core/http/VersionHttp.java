/*
 * Fetches over-the-air version information with a GET request and passes the result to the
 * caller's listener, which is typed to VersionEntity. VersionEntity carries the version number,
 * device details and, for each of the mcu, ble and wifi modules, an upgrade package location and
 * its md5 checksum.
 */
package com.fenrivia.chinawisdom.core.http;

import android.app.Activity;

import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.fenrivia.chinawisdom.core.http.config.ApiConfig;
import com.fenrivia.chinawisdom.core.http.config.HttpHeadConfig;

import lombok.Data;

public class VersionHttp {

    public void getVersion(Activity activity, OnXyTListener<VersionEntity> onXyTListener){
        // The connection timeout is 3000 ms, and noCache makes every call go to the server instead
        // of reusing an earlier response.
        XyHttpUtils.get(ApiConfig.API_OTA_VERSION)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(onXyTListener);
    }



    @Data
    public static class VersionEntity{
        //版本号
        public String versionNo="v10.27.25";
        public String userNo;
        //手机号
        public String phone;
        public String aliasId;
        public int state;
        public String deviceSN;
        //设备类型
        public String deviceType;
        //对应mcu类型标识
        public String mcuCosUrl;
        //对应ble类型标识
        public String bleCosUrl;
        //对应wifi类型标识
        public String wifiCosUrl;
        //对应mcu类型升级包md5校验和
        public String mcuMd5;
        //对应ble类型升级包md5校验和
        public String bleMd5;
        //对应wifi类型升级包md5校验和
        public String wifiMd5;
    }
}
