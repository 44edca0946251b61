/*
 * Builds MainViewModel instances for Dagger from eleven Provider fields, one per constructor
 * dependency. create() wraps the providers in a factory, and get() pulls one value from each
 * provider and hands them to newInstance, which calls the constructor in the same argument order.
 * Because get() asks every provider again on each call, whether two view models share a dependency
 * is decided by each provider's own scoping, not by this factory. No state is shared between calls
 * except the providers themselves.
 */
package com.talrario.android.ui.viewmodel;

import android.content.Context;

import com.talrario.android.data.api.TokenRefresher;
import com.talrario.android.data.local.TokenStore;
import com.talrario.android.data.repository.LicenseRepository;
import com.talrario.android.service.CloakEngine;
import com.talrario.android.service.DeviceSyncManager;
import com.talrario.android.service.ServerCache;
import com.talrario.android.service.TrafficMonitor;
import com.talrario.android.service.XrayEngine;
import com.talrario.android.util.AppUpdateManager;
import com.talrario.android.util.NetworkErrorHandler;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainViewModel_Factory implements Factory<MainViewModel> {
  // All provider fields are final and set only in the constructor, so a factory's set of providers
  // cannot change after create().
  private final Provider<XrayEngine> xrayEngineProvider;

  private final Provider<CloakEngine> cloakEngineProvider;

  private final Provider<TrafficMonitor> trafficMonitorProvider;

  private final Provider<AppUpdateManager> updateManagerProvider;

  private final Provider<LicenseRepository> licenseRepoProvider;

  private final Provider<NetworkErrorHandler> networkErrorHandlerProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private final Provider<TokenRefresher> tokenRefresherProvider;

  private final Provider<DeviceSyncManager> deviceSyncManagerProvider;

  private final Provider<ServerCache> serverCacheProvider;

  private final Provider<Context> contextProvider;

  // Private, so instances come only from create(). It stores each provider without calling it, so
  // no dependency is built until get() runs.
  private MainViewModel_Factory(Provider<XrayEngine> xrayEngineProvider,
      Provider<CloakEngine> cloakEngineProvider, Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<AppUpdateManager> updateManagerProvider,
      Provider<LicenseRepository> licenseRepoProvider,
      Provider<NetworkErrorHandler> networkErrorHandlerProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<TokenRefresher> tokenRefresherProvider,
      Provider<DeviceSyncManager> deviceSyncManagerProvider,
      Provider<ServerCache> serverCacheProvider, Provider<Context> contextProvider) {
    this.xrayEngineProvider = xrayEngineProvider;
    this.cloakEngineProvider = cloakEngineProvider;
    this.trafficMonitorProvider = trafficMonitorProvider;
    this.updateManagerProvider = updateManagerProvider;
    this.licenseRepoProvider = licenseRepoProvider;
    this.networkErrorHandlerProvider = networkErrorHandlerProvider;
    this.tokenStoreProvider = tokenStoreProvider;
    this.tokenRefresherProvider = tokenRefresherProvider;
    this.deviceSyncManagerProvider = deviceSyncManagerProvider;
    this.serverCacheProvider = serverCacheProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MainViewModel get() {
    // Providers are asked in constructor-parameter order, from xrayEngine through context. If any
    // provider throws, the exception passes straight through and no MainViewModel is created;
    // providers already called may have built their objects anyway.
    return newInstance(xrayEngineProvider.get(), cloakEngineProvider.get(), trafficMonitorProvider.get(), updateManagerProvider.get(), licenseRepoProvider.get(), networkErrorHandlerProvider.get(), tokenStoreProvider.get(), tokenRefresherProvider.get(), deviceSyncManagerProvider.get(), serverCacheProvider.get(), contextProvider.get());
  }

  // Static entry point that wraps the eleven providers. No null checks happen here, so a null
  // provider only fails later, as a NullPointerException when get() calls it.
  public static MainViewModel_Factory create(Provider<XrayEngine> xrayEngineProvider,
      Provider<CloakEngine> cloakEngineProvider, Provider<TrafficMonitor> trafficMonitorProvider,
      Provider<AppUpdateManager> updateManagerProvider,
      Provider<LicenseRepository> licenseRepoProvider,
      Provider<NetworkErrorHandler> networkErrorHandlerProvider,
      Provider<TokenStore> tokenStoreProvider, Provider<TokenRefresher> tokenRefresherProvider,
      Provider<DeviceSyncManager> deviceSyncManagerProvider,
      Provider<ServerCache> serverCacheProvider, Provider<Context> contextProvider) {
    return new MainViewModel_Factory(xrayEngineProvider, cloakEngineProvider, trafficMonitorProvider, updateManagerProvider, licenseRepoProvider, networkErrorHandlerProvider, tokenStoreProvider, tokenRefresherProvider, deviceSyncManagerProvider, serverCacheProvider, contextProvider);
  }

  // Builds the view model directly from values the caller already holds, skipping the providers.
  // Arguments go unchanged to the MainViewModel constructor, so their order must match its
  // parameters.
  public static MainViewModel newInstance(XrayEngine xrayEngine, CloakEngine cloakEngine,
      TrafficMonitor trafficMonitor, AppUpdateManager updateManager, LicenseRepository licenseRepo,
      NetworkErrorHandler networkErrorHandler, TokenStore tokenStore,
      TokenRefresher tokenRefresher, DeviceSyncManager deviceSyncManager,
      ServerCache serverCache, Context context) {
    return new MainViewModel(xrayEngine, cloakEngine, trafficMonitor, updateManager, licenseRepo, networkErrorHandler, tokenStore, tokenRefresher, deviceSyncManager, serverCache, context);
  }
}
