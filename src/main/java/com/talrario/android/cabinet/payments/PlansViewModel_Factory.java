/*
 * Builds PlansViewModel instances: create stores the API provider, and each get call pulls a
 * client from it and passes the client to newInstance, which calls the constructor.
 */
package com.talrario.android.cabinet.payments;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlansViewModel_Factory implements Factory<PlansViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private PlansViewModel_Factory(Provider<TalrarioApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  /**
   * The provider is read per call, not in create, so every call builds a new view model.
   */
  @Override
  public PlansViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static PlansViewModel_Factory create(Provider<TalrarioApi> apiProvider) {
    return new PlansViewModel_Factory(apiProvider);
  }

  public static PlansViewModel newInstance(TalrarioApi api) {
    return new PlansViewModel(api);
  }
}
