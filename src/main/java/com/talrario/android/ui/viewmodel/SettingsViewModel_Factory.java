/*
 * Creates SettingsViewModel for Dagger from six providers: context, license repository, device
 * sync manager, update manager, API client and server health client. create() stores the
 * providers, get() resolves each one on every call, and newInstance passes the results to the
 * constructor in the same order. The factory keeps no state beyond its providers, so each get()
 * call yields a new view model.
 */
package com.talrario.android.ui.viewmodel;

import android.content.Context;

import com.talrario.android.data.api.TalrarioApi;
import com.talrario.android.data.repository.LicenseRepository;
import com.talrario.android.service.DeviceSyncManager;
import com.talrario.android.service.ServerHealthClient;
import com.talrario.android.util.AppUpdateManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  // Final provider fields, fixed by the constructor; Context comes first here, unlike in
  // MainViewModel_Factory, where it comes last.
  private final Provider<Context> contextProvider;

  private final Provider<LicenseRepository> licenseRepoProvider;

  private final Provider<DeviceSyncManager> deviceSyncManagerProvider;

  private final Provider<AppUpdateManager> appUpdateManagerProvider;

  private final Provider<TalrarioApi> apiProvider;

  private final Provider<ServerHealthClient> serverHealthClientProvider;

  // Private, so only create() builds a factory. Providers are stored without being called, so no
  // dependency is created at this point.
  private SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<LicenseRepository> licenseRepoProvider,
      Provider<DeviceSyncManager> deviceSyncManagerProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider, Provider<TalrarioApi> apiProvider,
      Provider<ServerHealthClient> serverHealthClientProvider) {
    this.contextProvider = contextProvider;
    this.licenseRepoProvider = licenseRepoProvider;
    this.deviceSyncManagerProvider = deviceSyncManagerProvider;
    this.appUpdateManagerProvider = appUpdateManagerProvider;
    this.apiProvider = apiProvider;
    this.serverHealthClientProvider = serverHealthClientProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Providers are asked in parameter order, starting with context. If one throws, the exception
    // propagates and no SettingsViewModel is returned; providers already called may have built
    // their objects anyway.
    return newInstance(contextProvider.get(), licenseRepoProvider.get(), deviceSyncManagerProvider.get(), appUpdateManagerProvider.get(), apiProvider.get(), serverHealthClientProvider.get());
  }

  // No argument is checked; a null provider fails only when get() later calls it, with a
  // NullPointerException.
  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LicenseRepository> licenseRepoProvider,
      Provider<DeviceSyncManager> deviceSyncManagerProvider,
      Provider<AppUpdateManager> appUpdateManagerProvider, Provider<TalrarioApi> apiProvider,
      Provider<ServerHealthClient> serverHealthClientProvider) {
    return new SettingsViewModel_Factory(contextProvider, licenseRepoProvider, deviceSyncManagerProvider, appUpdateManagerProvider, apiProvider, serverHealthClientProvider);
  }

  // Builds the view model from ready-made values without any provider; argument order must match
  // the SettingsViewModel constructor.
  public static SettingsViewModel newInstance(Context context, LicenseRepository licenseRepo,
      DeviceSyncManager deviceSyncManager, AppUpdateManager appUpdateManager, TalrarioApi api,
      ServerHealthClient serverHealthClient) {
    return new SettingsViewModel(context, licenseRepo, deviceSyncManager, appUpdateManager, api, serverHealthClient);
  }
}
