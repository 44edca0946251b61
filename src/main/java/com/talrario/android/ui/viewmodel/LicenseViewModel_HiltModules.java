/*
 * Registers LicenseViewModel under a LazyClassKey in two Dagger maps: BindsModule puts the view
 * model into a ViewModel map, and KeyModule puts true into a Boolean map under the same key.
 */
package com.talrario.android.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LicenseViewModel_HiltModules {
  /**
   * Private, so the holder of the two modules cannot be instantiated.
   */
  private LicenseViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    public abstract ViewModel binds(LicenseViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(LicenseViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
