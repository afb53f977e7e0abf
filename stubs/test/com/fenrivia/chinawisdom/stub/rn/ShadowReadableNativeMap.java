// Stand-in for React Native's native maps on this JVM (the host's part, under Robolectric): a
// ReadableNativeMap keeps its entries in C++ (reactnativejni, an Android build that does not load here).
// Here they live in a JavaOnlyMap, which holds the same data the same way; ShadowWritableNativeMap writes
// them. Applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
    final JavaOnlyMap entries = new JavaOnlyMap();

    @Implementation protected boolean hasKey(String name) { return entries.hasKey(name); }
    @Implementation protected boolean isNull(String name) { return entries.isNull(name); }
    @Implementation protected boolean getBoolean(String name) { return entries.getBoolean(name); }
    @Implementation protected double getDouble(String name) { return entries.getDouble(name); }
    @Implementation protected int getInt(String name) { return entries.getInt(name); }
    @Implementation protected long getLong(String name) { return entries.getLong(name); }
    @Implementation protected String getString(String name) { return entries.getString(name); }
    @Implementation protected ReadableArray getArray(String name) { return entries.getArray(name); }
    /** Maps put in a native map are native maps (ShadowWritableNativeMap.putMap copies them). */
    @Implementation protected ReadableNativeMap getMap(String name) { return (ReadableNativeMap) entries.getMap(name); }
    @Implementation protected ReadableType getType(String name) { return entries.getType(name); }
    @Implementation protected Dynamic getDynamic(String name) { return entries.getDynamic(name); }
    @Implementation protected Iterator<Map.Entry<String, Object>> getEntryIterator() { return entries.getEntryIterator(); }
    @Implementation protected ReadableMapKeySetIterator keySetIterator() { return entries.keySetIterator(); }
    @Implementation protected HashMap<String, Object> toHashMap() { return entries.toHashMap(); }
    @Implementation public int hashCode() { return entries.hashCode(); }

    @Implementation
    public boolean equals(Object other) {
        // Any ReadableMap with equal entries counts as equal here, a JavaOnlyMap too; React
        // Native's ReadableNativeMap equals only another ReadableNativeMap.
        return other instanceof ReadableMap && entries.toHashMap().equals(((ReadableMap) other).toHashMap());
    }
}
