// Stand-in for the JS side of React Native's bridge (under Robolectric): a BridgeReactContext has no
// CatalystInstance here (no JS engine runs on this JVM), so getJSModule would throw. The JS modules the
// app calls (DeviceEventManagerModule.RCTDeviceEventEmitter for its events) are answered by JsSide, which
// records each call as the JS side would receive it; JsSide's context counts as one with a running JS instance. Applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BridgeReactContext.class)
public class ShadowBridgeReactContext {
    @RealObject private BridgeReactContext real;

    @Implementation
    protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return JsSide.jsModule(jsInterface);
    }

    /** JsSide's context has a running JS instance (its modules were told it initialized); any other has none. */
    @Implementation
    protected boolean hasActiveCatalystInstance() {
        return JsSide.runs(real);
    }
}
