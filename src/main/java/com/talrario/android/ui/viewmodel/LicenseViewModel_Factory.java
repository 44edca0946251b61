/*
 * Builds LicenseViewModel objects from a LicenseRepository provider: create stores the provider,
 * get() reads it on every call, and newInstance makes the constructor call.
 */
package com.talrario.android.ui.viewmodel;

import com.talrario.android.data.repository.LicenseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LicenseViewModel_Factory implements Factory<LicenseViewModel> {
  private final Provider<LicenseRepository> repoProvider;

  private LicenseViewModel_Factory(Provider<LicenseRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  @Override
  public LicenseViewModel get() {
    // Nothing is cached here, so every call yields a new LicenseViewModel.
    return newInstance(repoProvider.get());
  }

  public static LicenseViewModel_Factory create(Provider<LicenseRepository> repoProvider) {
    return new LicenseViewModel_Factory(repoProvider);
  }

  public static LicenseViewModel newInstance(LicenseRepository repo) {
    return new LicenseViewModel(repo);
  }
}
