/*
 * Exposes KeyModule's constant true as a Dagger Factory of Boolean; create always returns one
 * shared instance held by InstanceHolder, and get() boxes the value that provide() returns.
 */
package com.talrario.android.ui.viewmodel;

import dagger.internal.Factory;

public final class LicenseViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static LicenseViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LicenseViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * JVM class-initialization rules create INSTANCE once, on the first create() call.
   */
  private static final class InstanceHolder {
    static final LicenseViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LicenseViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
