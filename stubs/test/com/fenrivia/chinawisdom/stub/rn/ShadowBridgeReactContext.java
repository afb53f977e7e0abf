// Stand-in for the JS side of React Native's bridge (under Robolectric): a BridgeReactContext has no
// CatalystInstance here (no JS engine runs on this JVM), so getJSModule would throw. The JS modules the
// app calls (DeviceEventManagerModule.RCTDeviceEventEmitter for its events) are answered by JsSide, which
// records each call as the JS side would receive it. Applied to every test by robolectric.properties.
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BridgeReactContext.class)
public class ShadowBridgeReactContext {
    @Implementation
    protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return JsSide.jsModule(jsInterface);
    }

    /** JsSide answers as the running instance would, so a module that asks before emitting emits. */
    @Implementation
    protected boolean hasActiveCatalystInstance() {
        return true;
    }
}
