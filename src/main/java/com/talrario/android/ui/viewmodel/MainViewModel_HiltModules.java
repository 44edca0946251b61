/*
 * Registers MainViewModel in two Dagger map multibindings under the same lazy class key.
 * BindsModule maps that key to the view model as a ViewModel, and KeyModule puts a true flag under
 * the key.
 */
package com.talrario.android.ui.viewmodel;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A Hilt module which binds the {@link ViewModel} with the key of {@link MainViewModel}.
 */
public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public abstract ViewModel binds(MainViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MainViewModel.class)
    public static boolean provide() {
      // The constant true only marks the key as present; the value carries no other information.
      return true;
    }
  }
}
