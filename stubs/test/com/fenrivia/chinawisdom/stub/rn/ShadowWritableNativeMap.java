// Stand-in for React Native's native maps on this JVM (the host's part, under Robolectric): `new
// WritableNativeMap()` makes its C++ peer (reactnativejni, an Android build that does not load here); here
// the map's entries go to ShadowReadableNativeMap's JavaOnlyMap, a nested map as a native copy of it, as
// the native map copies one. Applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    /** No C++ peer (initHybrid). */
    @Implementation protected void __constructor__() {}

    @Implementation protected void putBoolean(String key, boolean value) { entries.putBoolean(key, value); }
    @Implementation protected void putDouble(String key, double value) { entries.putDouble(key, value); }
    @Implementation protected void putInt(String key, int value) { entries.putInt(key, value); }
    @Implementation protected void putLong(String key, long value) { entries.putLong(key, value); }
    @Implementation protected void putNull(String key) { entries.putNull(key); }
    @Implementation protected void putString(String key, String value) { entries.putString(key, value); }
    /**
     * Any ReadableArray is kept here as the same object, where React Native accepts only a
     * WritableNativeArray or null and hands it to the C++ map.
     */
    @Implementation protected void putArray(String key, ReadableArray value) { entries.putArray(key, value); }

    @Implementation
    protected void putMap(String key, ReadableMap value) {
        if (value == null) {
            entries.putNull(key);
            return;
        }
        // Any ReadableMap is copied here, where React Native's putMap accepts only a
        // WritableNativeMap or null.
        WritableNativeMap copy = new WritableNativeMap();
        copy.merge(value);
        entries.putMap(key, copy);
    }

    @Implementation
    protected void merge(ReadableMap source) {
        for (String key : source.toHashMap().keySet()) {
            switch (source.getType(key)) {
                case Null: entries.putNull(key); break;
                case Boolean: entries.putBoolean(key, source.getBoolean(key)); break;
                case Number: entries.putDouble(key, source.getDouble(key)); break;
                case String: entries.putString(key, source.getString(key)); break;
                case Map: putMap(key, source.getMap(key)); break;
                case Array: entries.putArray(key, source.getArray(key)); break;
            }
        }
    }

    @Implementation
    protected WritableMap copy() {
        WritableNativeMap copy = new WritableNativeMap();
        copy.merge(entries);
        return copy;
    }
}
