/*
 * Supplies the React host with the package objects it registers, core package first, as a new list
 * built on every call.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

import cl.json.RNSharePackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;

/**
 * What React Native's Gradle plugin generates for an app by autolinking (GeneratePackageListTask):
 * React Native's own MainReactPackage and the package of each npm library with Android code that
 * the app uses: react-native-share and @react-native-async-storage/async-storage.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copying the fixed-size Arrays.asList view into an ArrayList gives callers a list they may
    // add to, with fresh package instances each time.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNSharePackage(),
      new AsyncStoragePackage()
    ));
  }
}
