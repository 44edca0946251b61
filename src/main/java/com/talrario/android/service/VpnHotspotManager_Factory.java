/*
 * Builds VpnHotspotManager objects from a Context provider and a LicenseRepository provider.
 * create only stores the two providers; each get() reads both and passes them to newInstance,
 * which calls the constructor directly.
 */
package com.talrario.android.service;

import android.content.Context;

import com.talrario.android.data.repository.LicenseRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VpnHotspotManager_Factory implements Factory<VpnHotspotManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LicenseRepository> licenseRepositoryProvider;

  private VpnHotspotManager_Factory(Provider<Context> contextProvider,
      Provider<LicenseRepository> licenseRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.licenseRepositoryProvider = licenseRepositoryProvider;
  }

  @Override
  public VpnHotspotManager get() {
    // Java evaluates arguments left to right, so contextProvider.get() runs before
    // licenseRepositoryProvider.get(); the factory caches nothing, so each call constructs a new
    // manager.
    return newInstance(contextProvider.get(), licenseRepositoryProvider.get());
  }

  public static VpnHotspotManager_Factory create(Provider<Context> contextProvider,
      Provider<LicenseRepository> licenseRepositoryProvider) {
    return new VpnHotspotManager_Factory(contextProvider, licenseRepositoryProvider);
  }

  /**
   * Usable without providers when both dependencies are already in hand.
   */
  public static VpnHotspotManager newInstance(Context context,
      LicenseRepository licenseRepository) {
    return new VpnHotspotManager(context, licenseRepository);
  }
}
