/*
 * Prepares React Native's native code at app start. SoLoader is set up first, with the merged
 * library mapping, so later loads can find libraries through it. The new-architecture entry point
 * is loaded only when the build flag is on.
 */
package com.facebook.react;

import android.content.Context;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import java.io.IOException;

/**
 * What React Native's Gradle plugin generates for an app (GenerateEntryPointTask) and MainApplication
 * calls from onCreate: loads React Native's native libraries and, when the app's build enables it,
 * the new architecture. React Native 0.79 has no edge-to-edge flag to set here.
 */
public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {
    try {
      SoLoader.init(context, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      // A failed SoLoader setup is rethrown unchecked, so startup stops here instead of failing
      // later at the first native call.
      throw new RuntimeException(e);
    }
    // The flag is a compile-time constant, so with it false the load below never runs.
    if (com.fenrivia.chinawisdom.BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
      DefaultNewArchitectureEntryPoint.load();
    }
  }
}
