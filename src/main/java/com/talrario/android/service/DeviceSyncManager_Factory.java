/*
 * Supplies DeviceSyncManager for injection by pairing an Android Context with the TalrarioApi
 * client.
 */
package com.talrario.android.service;

import android.content.Context;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Makes a new DeviceSyncManager on every get() from a Context and the TalrarioApi.
 */
public final class DeviceSyncManager_Factory implements Factory<DeviceSyncManager> {
  private final Provider<Context> contextProvider;

  private final Provider<TalrarioApi> apiProvider;

  private DeviceSyncManager_Factory(Provider<Context> contextProvider,
      Provider<TalrarioApi> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public DeviceSyncManager get() {
    // Java evaluates arguments left to right, so the Context is resolved before the API. If the
    // context provider throws, the API is never requested.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static DeviceSyncManager_Factory create(Provider<Context> contextProvider,
      Provider<TalrarioApi> apiProvider) {
    return new DeviceSyncManager_Factory(contextProvider, apiProvider);
  }

  public static DeviceSyncManager newInstance(Context context, TalrarioApi api) {
    // newInstance also allows direct construction from instances the caller already holds, without
    // touching any provider.
    return new DeviceSyncManager(context, api);
  }
}
