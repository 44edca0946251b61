/*
 * Supplies KeyModule's true value as a boxed Boolean; create returns the one instance kept in
 * InstanceHolder, and both get and provide delegate to KeyModule.provide.
 */
package com.talrario.android.cabinet.overview;

import dagger.internal.Factory;

public final class OverviewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static OverviewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return OverviewViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on first access, so INSTANCE is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final OverviewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new OverviewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
