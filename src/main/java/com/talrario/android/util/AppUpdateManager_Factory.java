/*
 * Builds AppUpdateManager instances for Dagger. create wraps a Context provider and a TalrarioApi
 * provider. Each get call pulls a value from both and hands them to newInstance, which calls the
 * constructor directly.
 */
package com.talrario.android.util;

import android.content.Context;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppUpdateManager_Factory implements Factory<AppUpdateManager> {
  private final Provider<Context> contextProvider;

  private final Provider<TalrarioApi> apiProvider;

  private AppUpdateManager_Factory(Provider<Context> contextProvider,
      Provider<TalrarioApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public AppUpdateManager get() {
    // Context is fetched before the api, matching the constructor's argument order.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static AppUpdateManager_Factory create(Provider<Context> contextProvider,
      Provider<TalrarioApi> apiProvider) {
    return new AppUpdateManager_Factory(contextProvider, apiProvider);
  }

  public static AppUpdateManager newInstance(Context context, TalrarioApi api) {
    return new AppUpdateManager(context, api);
  }
}
