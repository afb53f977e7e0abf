// Stand-in for a phone on which the user taps the app's icon (the README's Start command), under Robolectric:
// a 360x640 dp screen at xhdpi, the app's process started and its launcher activity followed by Launcher,
// then the screen it lands on printed (its class and shown texts) and, in Robolectric's NATIVE graphics
// (-Drobolectric.graphicsMode=NATIVE; its native runtime is needed), drawn into a PNG. -Dconsent=true starts with
// the consent an earlier run stored; -Dscreenshot=<file> names the PNG (default target/start/<screen>.png).
package com.fenrivia.chinawisdom.stub;

import android.app.Activity;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.config.ConfigurationRegistry;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** Runs {@link #start} under Robolectric's JUnit runner; exits 1 if the start failed. */
    public static void main(String[] args) {
        System.exit(run(StartApp.class) ? 0 : 1);
    }

    static boolean run(Class<?> robolectricClass) {
        Result result = new JUnitCore().run(robolectricClass);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        return result.wasSuccessful() && result.getRunCount() > 0;
    }

    @Test
    public void start() throws Exception {
        boolean consent = Boolean.getBoolean("consent");
        if (consent) Launcher.consentStoredByAnEarlierRun();
        Launcher launcher = new Launcher();
        Activity screen = launcher.launch();

        List<String> path = new ArrayList<>();
        for (Activity a : launcher.shown) path.add(a.getClass().getSimpleName());
        System.out.println("consent stored: " + consent);
        System.out.println("started: " + String.join(" -> ", path));
        System.out.println("screen: " + screen.getClass().getName());
        List<String> texts = Launcher.texts(screen);
        if (texts.isEmpty()) System.out.println("  (no text shown)");
        for (String t : texts) System.out.println("  " + t);
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return; // LEGACY draws nothing
        String png = System.getProperty("screenshot", "target/start/" + screen.getClass().getSimpleName() + ".png");
        System.out.println("screenshot: " + Launcher.screenshot(screen, new File(png)).getPath());
    }
}
