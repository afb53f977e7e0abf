// Stand-in for the JS side of React Native's bridge (under Robolectric): a BridgeReactContext has no
// CatalystInstance here (no JS engine runs on this JVM), so getJSModule would throw. The JS modules the
// app calls (DeviceEventManagerModule.RCTDeviceEventEmitter for its events) are answered by JsSide, which
// records each call as the JS side would receive it; JsSide's context counts as one with a running JS instance and
// finds its native modules in JsSide's registry, as the CatalystInstance would. Applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.module.annotations.ReactModule;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(BridgeReactContext.class)
public class ShadowBridgeReactContext {
    @RealObject private BridgeReactContext real;

    @Implementation
    protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Every context gets the recording module here, not only JsSide's, where a
        // BridgeReactContext with no CatalystInstance throws; before any JsSide exists, the calls
        // are printed but not recorded.
        return JsSide.jsModule(jsInterface);
    }

    /** JsSide's context has a running JS instance (its modules were told it initialized); any other has none. */
    @Implementation
    protected boolean hasActiveCatalystInstance() {
        return JsSide.runs(real);
    }

    /** JsSide's context finds a module as the CatalystInstance does: by the class's @ReactModule name. */
    @Implementation
    protected <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        if (!JsSide.runs(real)) return reflector(BridgeReactContextReflector.class, real).getNativeModule(moduleClass);
        ReactModule module = moduleClass.getAnnotation(ReactModule.class);
        if (module == null) {
            throw new IllegalArgumentException("Could not find @ReactModule annotation in " + moduleClass.getCanonicalName());
        }
        return moduleClass.cast(getNativeModule(module.name()));
    }

    @Implementation
    protected NativeModule getNativeModule(String moduleName) {
        if (!JsSide.runs(real)) return reflector(BridgeReactContextReflector.class, real).getNativeModule(moduleName);
        return JsSide.nativeModule(moduleName);
    }

    @ForType(BridgeReactContext.class)
    interface BridgeReactContextReflector {
        @Direct
        <T extends NativeModule> T getNativeModule(Class<T> moduleClass);

        @Direct
        NativeModule getNativeModule(String moduleName);
    }
}
