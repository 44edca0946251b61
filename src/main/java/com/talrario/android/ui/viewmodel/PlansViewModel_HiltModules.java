/*
 * Registers PlansViewModel in two Dagger map multibindings under one lazy class key. BindsModule
 * maps the key to the view model as a ViewModel, and KeyModule stores a true flag under the same
 * key.
 */
package com.talrario.android.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A Hilt module which binds the {@link ViewModel} with the key of {@link PlansViewModel}.
 */
public final class PlansViewModel_HiltModules {
  private PlansViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PlansViewModel.class)
    public abstract ViewModel binds(PlansViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PlansViewModel.class)
    public static boolean provide() {
      // Always true; the entry's presence under the key is what matters, not its value.
      return true;
    }
  }
}
