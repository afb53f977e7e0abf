// Stand-in for Tencent's location SDK (com.tencent.map.geolocation; see TencentLocation): the result
// callback. error is TencentLocation.ERROR_OK with a location, otherwise an error code and a reason.
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
