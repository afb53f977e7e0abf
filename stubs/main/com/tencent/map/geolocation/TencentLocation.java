// Stand-in for Tencent's location SDK (com.tencent.map.geolocation; the served 7.2.x builds lack
// TencentLocationManager.setUserAgreePrivacy and TencentLocationRequest.setGpsFirst, which the app
// calls): one location fix, with the administrative address when the request level asked for it.
package com.tencent.map.geolocation;

public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_UNKNOWN = 404;

    double getLatitude();

    double getLongitude();

    String getNation();

    String getProvince();

    String getCity();

    String getDistrict();

    String getStreet();

    String getName();
}
