/*
 * Builds SmartProtocolSelector from a RegionDetector, a ServerHealthClient and a
 * RemoteProtocolChainProvider. create() stores the three providers. Each get() resolves them left
 * to right and passes them to newInstance, which calls the constructor in the same order.
 */
package com.talrario.android.service;

import com.talrario.android.util.RegionDetector;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SmartProtocolSelector_Factory implements Factory<SmartProtocolSelector> {
  private final Provider<RegionDetector> regionDetectorProvider;

  private final Provider<ServerHealthClient> healthClientProvider;

  private final Provider<RemoteProtocolChainProvider> remoteChainProvider;

  private SmartProtocolSelector_Factory(Provider<RegionDetector> regionDetectorProvider,
      Provider<ServerHealthClient> healthClientProvider,
      Provider<RemoteProtocolChainProvider> remoteChainProvider) {
    this.regionDetectorProvider = regionDetectorProvider;
    this.healthClientProvider = healthClientProvider;
    this.remoteChainProvider = remoteChainProvider;
  }

  @Override
  public SmartProtocolSelector get() {
    // All three providers are resolved anew on each call, and the factory keeps nothing from
    // earlier calls.
    return newInstance(regionDetectorProvider.get(), healthClientProvider.get(), remoteChainProvider.get());
  }

  public static SmartProtocolSelector_Factory create(
      Provider<RegionDetector> regionDetectorProvider,
      Provider<ServerHealthClient> healthClientProvider,
      Provider<RemoteProtocolChainProvider> remoteChainProvider) {
    return new SmartProtocolSelector_Factory(regionDetectorProvider, healthClientProvider, remoteChainProvider);
  }

  public static SmartProtocolSelector newInstance(RegionDetector regionDetector,
      ServerHealthClient healthClient, RemoteProtocolChainProvider remoteChainProvider) {
    // Parameter order matches the constructor. Because the three types differ, a swapped argument
    // would not compile.
    return new SmartProtocolSelector(regionDetector, healthClient, remoteChainProvider);
  }
}
