package com.fenrivia.chinawisdom;

/**
 * What the Android Gradle build would generate for the app, with the field React Native's Gradle
 * plugin adds and ReactNativeApplicationEntryPoint reads. gradle.properties' newArchEnabled is false,
 * as MainApplication's host says (isNewArchEnabled = false: the legacy bridge).
 */
public final class BuildConfig {
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
}
