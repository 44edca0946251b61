/*
 * Builds HotspotViewModel objects from a VpnHotspotManager provider and a Context provider. create
 * only stores the providers; get() reads both on every call and hands them to newInstance, which
 * runs the constructor and can be called directly when both values are already available.
 */
package com.talrario.android.ui.viewmodel;

import android.content.Context;

import com.talrario.android.service.VpnHotspotManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HotspotViewModel_Factory implements Factory<HotspotViewModel> {
  private final Provider<VpnHotspotManager> hotspotManagerProvider;

  private final Provider<Context> contextProvider;

  private HotspotViewModel_Factory(Provider<VpnHotspotManager> hotspotManagerProvider,
      Provider<Context> contextProvider) {
    this.hotspotManagerProvider = hotspotManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public HotspotViewModel get() {
    // hotspotManagerProvider is read before contextProvider, and no instance is kept, so each call
    // returns a new view model.
    return newInstance(hotspotManagerProvider.get(), contextProvider.get());
  }

  public static HotspotViewModel_Factory create(
      Provider<VpnHotspotManager> hotspotManagerProvider, Provider<Context> contextProvider) {
    return new HotspotViewModel_Factory(hotspotManagerProvider, contextProvider);
  }

  public static HotspotViewModel newInstance(VpnHotspotManager hotspotManager, Context context) {
    return new HotspotViewModel(hotspotManager, context);
  }
}
