// Stand-in for the app's JS calling its native methods (the README's Call command), under Robolectric: the
// app's process started (MainApplication.onCreate), its modules taken from MainApplication's ReactNativeHost
// packages by JsSide, then a short session: -Dcall='Module.method [args]; wait <ms>; ...' calls each
// NativeModules.<Module>.<method>(...args) in turn (args a JSON array; -Dargs, default [], when a call names
// none), printing each reply (or "pending" after 5 s) and each event emitted; a wait lets the app run on (scan
// results, transfers) before the next call. -Drecorder=N puts N recorder stand-ins in range first, each holding
// two short recordings, their hotspot on this JVM's own loopback address and joined through the Wi-Fi shadows.
package com.fenrivia.chinawisdom.stub;

import com.facebook.react.ReactApplication;
import com.fenrivia.chinawisdom.stub.rn.JsSide;
import com.zalneto.qhsdr.stub.RecorderStandIn;
import com.zalneto.qhsdr.stub.ShadowHotspotConnectivity;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspotConnectivity.class)
public class CallModule {

    /** Runs {@link #call} under Robolectric's JUnit runner; exits 1 if a call could not be made. */
    public static void main(String[] args) {
        System.exit(StartApp.run(CallModule.class) ? 0 : 1);
    }

    @Test
    public void call() throws Exception {
        RecorderStandIn.ownLoopback();
        for (int n = 1; n <= Integer.getInteger("recorder", 0); n++) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (int i = 1; i <= 2; i++) files.put(RecorderStandIn.recordingName(i), RecorderStandIn.opus(n * 10 + i, 8_000 + 2_000 * i));
            RecorderStandIn recorder = RecorderStandIn.numbered(n, files);
            recorder.advertise();
            StringBuilder held = new StringBuilder();
            files.forEach((name, bytes) -> held.append(" ").append(name).append(" (").append(bytes.length).append(" bytes)"));
            System.out.println("recorder " + recorder.getSerial() + ":" + held);
        }
        JsSide js = new JsSide(((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost());
        for (String step : System.getProperty("call", "").split(";")) {
            String[] call = step.trim().split("\\s+", 2);
            if (call[0].equals("wait")) {
                long end = System.currentTimeMillis() + Long.parseLong(call[1].trim());
                while (System.currentTimeMillis() < end) {
                    ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); // the main looper's clock moves with the wait
                    Thread.sleep(10);
                }
                continue;
            }
            int dot = call[0].lastIndexOf('.');
            if (dot <= 0) throw new IllegalArgumentException("name the method: -Dcall=Module.method (got \"" + step + "\")");
            js.call(call[0].substring(0, dot), call[0].substring(dot + 1), call.length > 1 ? call[1] : System.getProperty("args", "[]"));
        }
    }
}
