// Stand-in for Android's geocoding service (the platform's Geocoder provider, which this JVM lacks), as a
// Robolectric shadow of Geocoder for the tests that name it: it knows the places a test adds (Addresses with
// their coordinates) and answers a reverse lookup with the known places within 1 km of the point, nearest
// first, at most maxResults. Robolectric's ShadowGeocoder answers per Geocoder instance, and the location
// stand-in makes a new Geocoder for each lookup.
package com.fenrivia.chinawisdom.stub;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class ShadowGeocoderPlaces {
    private static final List<Address> places = new CopyOnWriteArrayList<>();

    public static void addPlace(Address place) {
        places.add(place);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Comparator<Address> nearest = Comparator.comparingDouble(a -> metres(a, latitude, longitude));
        // Coordinates are not range-checked; Geocoder throws IllegalArgumentException for a
        // latitude outside -90..90 or a longitude outside -180..180, while here such a point is
        // measured like any other.
        return places.stream().filter(a -> metres(a, latitude, longitude) <= 1000).sorted(nearest)
                .limit(maxResults).collect(Collectors.toList());
    }

    private static float metres(Address a, double latitude, double longitude) {
        float[] d = new float[1];
        Location.distanceBetween(a.getLatitude(), a.getLongitude(), latitude, longitude, d);
        return d[0];
    }
}
