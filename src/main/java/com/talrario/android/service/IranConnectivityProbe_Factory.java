/*
 * Builds IranConnectivityProbe objects from a Context and a RegionDetector. Each get() resolves
 * both providers and constructs a new probe through newInstance.
 */
package com.talrario.android.service;

import android.content.Context;

import com.talrario.android.util.RegionDetector;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class IranConnectivityProbe_Factory implements Factory<IranConnectivityProbe> {
  private final Provider<Context> contextProvider;

  private final Provider<RegionDetector> regionDetectorProvider;

  private IranConnectivityProbe_Factory(Provider<Context> contextProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    this.contextProvider = contextProvider;
    this.regionDetectorProvider = regionDetectorProvider;
  }

  @Override
  public IranConnectivityProbe get() {
    // Following Java's left-to-right argument order, the context is fetched before the region
    // detector. Nothing is kept between calls, so repeated injections yield distinct probes.
    return newInstance(contextProvider.get(), regionDetectorProvider.get());
  }

  public static IranConnectivityProbe_Factory create(Provider<Context> contextProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    return new IranConnectivityProbe_Factory(contextProvider, regionDetectorProvider);
  }

  public static IranConnectivityProbe newInstance(Context context, RegionDetector regionDetector) {
    // newInstance passes its arguments straight to the constructor with no checks of its own.
    return new IranConnectivityProbe(context, regionDetector);
  }
}
