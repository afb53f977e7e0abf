// Stand-in for React Native's native loading on this JVM (the host's part, under Robolectric): on Android
// SoLoader.init sets up where the APK's .so libraries load from and hands NativeLoader (fbjni's loader) to
// SoLoader. Here no library is Android-loadable, so init puts SoLoader in its test mode (no-op sources; its
// own init then finds itself initialised and returns), hands NativeLoader to SoLoader as init would, keeps
// no merged-library mapping (its JNI_OnLoad functions are native) and gives React Native's feature flags
// their Java defaults (ReactNativeFeatureFlagsForTests) in place of the native accessor.
// MainApplication's loadReactNative reaches it; applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import com.facebook.soloader.nativeloader.NativeLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(SoLoader.class)
public class ShadowSoLoader {
    /** Every init(Context, …) but the boolean one ends here. */
    @Implementation
    protected static void init(Context context, int flags, SoFileLoader soFileLoader) {
        SoLoader.setInTestMode();
        NativeLoader.initIfUninitialized(new NativeLoaderToSoLoaderDelegate());
        ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
        reflector(SoLoaderReflector.class).init(context, flags, soFileLoader);
    }

    /** The mapping would run each merged library's JNI_OnLoad as it loads: native code, not here. */
    @Implementation
    protected static void init(Context context, ExternalSoMapping externalSoMapping) {
        init(context, 0, null);
    }

    @ForType(SoLoader.class)
    interface SoLoaderReflector {
        @Static
        @Direct
        void init(Context context, int flags, SoFileLoader soFileLoader);
    }
}
