/*
 * Registers HotspotViewModel under a LazyClassKey in two Dagger maps: BindsModule puts the view
 * model into a ViewModel map, and KeyModule puts true into a Boolean map under the same key.
 */
package com.talrario.android.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class HotspotViewModel_HiltModules {
  /**
   * Private, so the holder of the two modules cannot be instantiated.
   */
  private HotspotViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(HotspotViewModel.class)
    public abstract ViewModel binds(HotspotViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(HotspotViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
