/*
 * Exposes KeyModule's constant true flag as a Dagger Factory of Boolean. create() hands back one
 * shared instance from a nested holder class, and both get() and provide() delegate to KeyModule.
 */
package com.talrario.android.ui.viewmodel;

import dagger.internal.Factory;

@SuppressWarnings({
    "cast",
    "deprecation"
})
public final class PlansViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Autoboxes the primitive result of provide() into a Boolean.
    return provide();
  }

  public static PlansViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PlansViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM initializes this holder class on its first access, so INSTANCE is built once, on the
  // first create() call.
  private static final class InstanceHolder {
    static final PlansViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PlansViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
