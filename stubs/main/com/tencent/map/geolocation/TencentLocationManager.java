// Stand-in for Tencent's location SDK (com.tencent.map.geolocation.TencentLocationManager; the served
// 7.2.x builds lack setUserAgreePrivacy, which the app calls). The real SDK locates through Tencent's
// network service; this one answers from Android's own LocationManager, taking the first fresh fix of
// the GPS provider (first when the request says gpsFirst), else the network provider, else any enabled
// provider, and, at REQUEST_LEVEL_ADMIN_AREA and above, the address from Android's Geocoder. Results
// come through the listener on the given Looper.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TencentLocationManager {
    private static TencentLocationManager instance;
    private static volatile boolean userAgreePrivacy;

    private final Context context;

    private TencentLocationManager(Context context) {
        this.context = context;
    }

    /** One manager per application (under Robolectric each test starts a new one in the same class loader). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new TencentLocationManager(app);
        return instance;
    }

    /** The SDK does nothing before the user has agreed to the privacy policy. */
    public static void setUserAgreePrivacy(boolean agree) {
        userAgreePrivacy = agree;
    }

    /** Returns 0 when the request was started; the outcome arrives through the listener. */
    public int requestSingleFreshLocation(TencentLocationRequest request, TencentLocationListener listener, Looper looper) {
        Handler handler = new Handler(looper);
        if (!userAgreePrivacy) {
            handler.post(() -> listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "privacy policy not agreed"));
            return 0;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = lm == null ? null : pickProvider(lm, request != null && request.gpsFirst);
        if (provider == null) {
            handler.post(() -> listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "no location provider enabled"));
            return 0;
        }
        boolean withAddress = request != null && request.requestLevel >= TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA;
        LocationListener once = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lm.removeUpdates(this);
                if (!withAddress) {
                    listener.onLocationChanged(new Fix(location, null), TencentLocation.ERROR_OK, "OK");
                    return;
                }
                // Geocoder may block on the network: look up off the caller's looper, answer on it.
                new Thread(() -> {
                    Address address = geocode(location);
                    handler.post(() -> listener.onLocationChanged(new Fix(location, address), TencentLocation.ERROR_OK, "OK"));
                }, "TencentLocation-geocode").start();
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String p) {}

            @Override
            public void onProviderDisabled(String p) {
                listener.onStatusUpdate(p, 0, "provider disabled");
            }
        };
        try {
            lm.requestLocationUpdates(provider, 0L, 0f, once, looper);
        } catch (SecurityException e) {
            handler.post(() -> listener.onLocationChanged(null, TencentLocation.ERROR_UNKNOWN, "location permission denied"));
        }
        return 0;
    }

    private static String pickProvider(LocationManager lm, boolean gpsFirst) {
        List<String> order = new ArrayList<>();
        if (gpsFirst) order.add(LocationManager.GPS_PROVIDER);
        order.add(LocationManager.NETWORK_PROVIDER);
        order.add(LocationManager.GPS_PROVIDER);
        for (String p : order) {
            if (lm.getAllProviders().contains(p) && lm.isProviderEnabled(p)) return p;
        }
        for (String p : lm.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(p)) return p;
        }
        return null;
    }

    private Address geocode(Location location) {
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return list == null || list.isEmpty() ? null : list.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /** A fix as the SDK reports it: address parts the Geocoder did not give are "Unknown". */
    private static final class Fix implements TencentLocation {
        private final Location location;
        private final Address address;

        Fix(Location location, Address address) {
            this.location = location;
            this.address = address;
        }

        private String part(String value) {
            return value == null || value.isEmpty() ? "Unknown" : value;
        }

        @Override public double getLatitude() { return location.getLatitude(); }
        @Override public double getLongitude() { return location.getLongitude(); }
        @Override public String getNation() { return part(address == null ? null : address.getCountryName()); }
        @Override public String getProvince() { return part(address == null ? null : address.getAdminArea()); }
        @Override public String getCity() {
            if (address == null) return part(null);
            return part(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
        }
        @Override public String getDistrict() { return part(address == null ? null : address.getSubLocality()); }
        @Override public String getStreet() { return part(address == null ? null : address.getThoroughfare()); }
        @Override public String getName() { return part(address == null ? null : address.getFeatureName()); }
    }
}
