/*
 * Registers OverviewViewModel under its class key in two maps: BindsModule adds the instance as a
 * ViewModel, and KeyModule adds true. The key map can be read without constructing the view model.
 */
package com.talrario.android.cabinet.overview;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class OverviewViewModel_HiltModules {
  private OverviewViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OverviewViewModel.class)
    public abstract ViewModel binds(OverviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OverviewViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
