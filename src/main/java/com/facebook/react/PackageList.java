/*
 * Lists the React Native packages the app starts with: the main package and the Expo modules
 * package.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

import expo.modules.ExpoModulesPackage;

/**
 * The app's React Native packages, as React Native's autolinking lists them.
 */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  /**
   * A new mutable list is built on each call, so a caller may add to it without affecting later
   * calls.
   */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new ExpoModulesPackage()
    ));
  }
}
