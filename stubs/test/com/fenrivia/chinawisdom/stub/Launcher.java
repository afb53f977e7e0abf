// Stand-in for Android's launcher and activity manager (under Robolectric), for the app's start: the icon's
// intent (MAIN/LAUNCHER) resolved through the PackageManager from the manifest, the app's process started
// (Robolectric creates MainApplication and runs its onCreate), and each activity the app starts built and
// taken through its lifecycle, the one it leaves paused and stopped (or destroyed when it finished). Also
// what a user sees of a screen: its shown texts and a PNG of it (real drawing needs Robolectric's NATIVE graphics).
package com.fenrivia.chinawisdom.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.QueuedWork;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.fenrivia.chinawisdom.cache.PrivacyPolicyCache;
import com.syvivel.common.utils.SystemUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Launcher {
    public static final String PACKAGE = "com.fenrivia.chinawisdom";

    /** The activities shown so far, in order; the last is on screen. */
    public final List<Activity> shown = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * What an earlier run left on the device once the user agreed: the consent flag, stored by the app's own
     * PrivacyPolicyCache into the app's data directory before this run's process starts. Only with
     * {@code @LazyApplication(ON)}: MainApplication is not yet created, and Robolectric makes the data
     * directory (its temp folder {@code <package>-dataDir}) when it creates it.
     */
    public static void consentStoredByAnEarlierRun() throws Exception {
        if (RuntimeEnvironment.application != null) throw new IllegalStateException("the app's process has started");
        File dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile();
        Context earlierRun = new ContextWrapper(null) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                File file = new File(dataDir, "shared_prefs/" + name + ".xml");
                Class<? extends SharedPreferences> impl = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        "android.app.SharedPreferencesImpl").asSubclass(SharedPreferences.class); // Android's own, package-private
                // A new SharedPreferencesImpl on every call, unlike ContextImpl, which keeps one
                // per file for the process; every Context method not overridden here fails, since
                // the base is null.
                return ReflectionHelpers.callConstructor(impl, ClassParameter.from(File.class, file), ClassParameter.from(int.class, mode));
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        SystemUtils.init(earlierRun);
        PrivacyPolicyCache.setPrivacyConsent(true);
        QueuedWork.waitToFinish(); // apply() reaches the disk
        SystemUtils.context = null; // that run's process is gone
    }

    /** A tap on the app's icon: returns the screen the user lands on. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the process starts: MainApplication.onCreate
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(icon, 0);
        if (found.size() != 1) throw new IllegalStateException("launcher activities in the manifest: " + found.size());
        ActivityInfo a = found.get(0).activityInfo;
        icon.setClassName(a.packageName, a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        start(icon);
        return follow();
    }

    /** Builds every activity the app has asked to start since, in turn; returns the one on screen. */
    public Activity follow() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) start(next);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private void start(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName();
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        if (!controllers.isEmpty()) {
            ActivityController<? extends Activity> previous = controllers.get(controllers.size() - 1);
            if (!previous.get().isDestroyed()) {
                // Pauses and stops the screen being left before the next one is created; Android's
                // activity manager pauses it first but stops it only after the new activity has
                // resumed and become visible.
                previous.pause().stop();
                if (previous.get().isFinishing()) previous.destroy();
            }
        }
        // Always a new instance on top: unlike the activity manager, this ignores the intent's
        // launch flags (CLEAR_TOP, SINGLE_TOP, CLEAR_TASK) and the manifest's launch modes.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
        controllers.add(c);
        shown.add(c.get());
        if (c.get().isFinishing()) {
            c.destroy(); // finished in onCreate: never shown
        } else {
            c.start().postCreate(null).resume().visible();
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts a user sees on the screen: each shown TextView (buttons too), in layout order. */
    public static List<String> texts(Activity screen) {
        List<String> out = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown checks only visibility flags up the tree, so a text that is scrolled off screen
        // or covered by another view is still listed, though a user would not see it.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = v.getId() != View.NO_ID && v.getId() > 0 ? name(v) : v.getClass().getSimpleName();
            out.add(id + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return v.getClass().getSimpleName();
        }
    }

    /** The screen drawn into a PNG at its window's size. */
    public static File screenshot(Activity screen, File png) throws IOException {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
