/*
 * Adds PaymentHistoryViewModel to two maps keyed by its class: BindsModule maps the class to the
 * instance as a ViewModel, and KeyModule maps the class to true, so the key map can be checked
 * without creating the view model.
 */
package com.talrario.android.cabinet.payments;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PaymentHistoryViewModel_HiltModules {
  private PaymentHistoryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PaymentHistoryViewModel.class)
    public abstract ViewModel binds(PaymentHistoryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PaymentHistoryViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
