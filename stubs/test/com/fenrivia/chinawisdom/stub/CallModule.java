// Stand-in for the app's JS calling one native method (the README's Call command), under Robolectric: the
// app's process started (MainApplication.onCreate), its modules taken from MainApplication's ReactNativeHost
// packages by JsSide, then NativeModules.<Module>.<method>(...args) called with -Dcall=Module.method and
// -Dargs='<JSON array>' (default []), printing the reply (or "pending" after 5 s) and each event emitted.
package com.fenrivia.chinawisdom.stub;

import com.facebook.react.ReactApplication;
import com.fenrivia.chinawisdom.stub.rn.JsSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallModule {

    /** Runs {@link #call} under Robolectric's JUnit runner; exits 1 if the call could not be made. */
    public static void main(String[] args) {
        System.exit(StartApp.run(CallModule.class) ? 0 : 1);
    }

    @Test
    public void call() throws Exception {
        String call = System.getProperty("call", "");
        int dot = call.lastIndexOf('.');
        if (dot <= 0) throw new IllegalArgumentException("name the method: -Dcall=Module.method (got \"" + call + "\")");
        JsSide js = new JsSide(((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost());
        js.call(call.substring(0, dot), call.substring(dot + 1), System.getProperty("args", "[]"));
    }
}
