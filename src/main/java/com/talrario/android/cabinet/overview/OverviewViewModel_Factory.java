/*
 * Builds OverviewViewModel instances: create keeps the API provider, and each get call takes a
 * client from it and hands the client to newInstance, which calls the constructor.
 */
package com.talrario.android.cabinet.overview;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OverviewViewModel_Factory implements Factory<OverviewViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private OverviewViewModel_Factory(Provider<TalrarioApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  /**
   * The provider is read on each call, not once in create, so every call yields a new view model.
   */
  @Override
  public OverviewViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static OverviewViewModel_Factory create(Provider<TalrarioApi> apiProvider) {
    return new OverviewViewModel_Factory(apiProvider);
  }

  public static OverviewViewModel newInstance(TalrarioApi api) {
    return new OverviewViewModel(api);
  }
}
