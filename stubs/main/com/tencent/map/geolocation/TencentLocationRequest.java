// Stand-in for Tencent's location SDK (com.tencent.map.geolocation; see TencentLocation): what a
// location request asks for.
package com.tencent.map.geolocation;

public final class TencentLocationRequest {
    /** Coordinates only. */
    public static final int REQUEST_LEVEL_GEO = 0;
    /** Coordinates with nation, province, city, district and street. */
    public static final int REQUEST_LEVEL_ADMIN_AREA = 3;

    boolean gpsFirst;
    /**
     * Levels above 3 get just the address here, without the SDK's POI list.
     */
    int requestLevel = REQUEST_LEVEL_GEO;

    private TencentLocationRequest() {}

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setGpsFirst(boolean gpsFirst) {
        this.gpsFirst = gpsFirst;
        return this;
    }

    public TencentLocationRequest setRequestLevel(int level) {
        requestLevel = level;
        return this;
    }
}
