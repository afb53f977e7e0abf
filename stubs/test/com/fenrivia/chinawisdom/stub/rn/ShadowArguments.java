// Stand-in for React Native's native maps and arrays on this JVM (the host's part, under Robolectric):
// Arguments.createMap/createArray give WritableNativeMap/Array, whose library (reactnativejni) is an
// Android build that does not load here; the Java-only kinds hold the same data the same way.
// Applied to every test by robolectric.properties (shadows, instrumentedPackages).
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    protected static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    protected static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
