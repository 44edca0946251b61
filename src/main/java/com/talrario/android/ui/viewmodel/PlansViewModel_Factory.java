/*
 * Creates PlansViewModel for Dagger from two providers, an API client and a Context. get()
 * resolves both on every call and passes them to newInstance, which calls the constructor, so each
 * call yields a new view model.
 */
package com.talrario.android.ui.viewmodel;

import android.content.Context;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PlansViewModel_Factory implements Factory<PlansViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private final Provider<Context> contextProvider;

  private PlansViewModel_Factory(Provider<TalrarioApi> apiProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PlansViewModel get() {
    // The API provider is asked before the Context provider, matching the constructor's parameter
    // order.
    return newInstance(apiProvider.get(), contextProvider.get());
  }

  public static PlansViewModel_Factory create(Provider<TalrarioApi> apiProvider,
      Provider<Context> contextProvider) {
    return new PlansViewModel_Factory(apiProvider, contextProvider);
  }

  // Direct construction path for callers that already hold both values; nothing is checked or
  // cached.
  public static PlansViewModel newInstance(TalrarioApi api, Context context) {
    return new PlansViewModel(api, context);
  }
}
