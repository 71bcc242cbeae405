/*
 * Tells Expo which module classes to create; AlbetoSdkModule is the only one.
 */
package expo.modules;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import expo.modules.kotlin.ModulesProvider;
import expo.modules.kotlin.modules.Module;

/**
 * The app's Expo modules, as Expo's autolinking lists them.
 */
public class ExpoModulesPackageList implements ModulesProvider {
  /**
   * Built once and wrapped as unmodifiable, so every call returns the same list and no caller can
   * change it.
   */
  private static final List<Class<? extends Module>> MODULES = Collections.unmodifiableList(Arrays.asList(
      expo.modules.plaudsdk.AlbetoSdkModule.class
  ));

  @Override
  public List<Class<? extends Module>> getModulesList() {
    return MODULES;
  }
}
