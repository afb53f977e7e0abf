// Stand-in for React Native's host (under Robolectric): the ReactInstanceManager's current React context. On a
// device it is the context that the manager's create_react_context thread builds once Hermes runs the bundle;
// here Hermes' native library does not load, so that context never comes. The JS side on this JVM is JsSide:
// its context (the modules of the host's packages, with a running JS instance) is the current one while it is
// this process's, so the host's lifecycle (onHostResume/Pause/Destroy with the activity) reaches the modules and
// an activity reaches them through getCurrentReactContext, as on a device. Applied to every test by
// robolectric.properties (Robolectric instruments a shadowed class named there).
package com.fenrivia.chinawisdom.stub.rn;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactInstanceManager.class)
public class ShadowReactInstanceManager {
    /**
     * Every manager answers with the latest JsSide's context, not one it built itself.
     */
    @Implementation
    protected ReactContext getCurrentReactContext() {
        return JsSide.currentContext();
    }
}
