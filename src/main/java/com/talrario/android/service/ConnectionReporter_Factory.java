/*
 * Builds ConnectionReporter objects from a Context and a RegionDetector. create() captures both
 * providers, and each get() resolves them, context first. It then passes them to newInstance,
 * which calls the constructor directly with no checks of its own.
 */
package com.talrario.android.service;

import android.content.Context;

import com.talrario.android.util.RegionDetector;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionReporter_Factory implements Factory<ConnectionReporter> {
  private final Provider<Context> contextProvider;

  private final Provider<RegionDetector> regionDetectorProvider;

  private ConnectionReporter_Factory(Provider<Context> contextProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    this.contextProvider = contextProvider;
    this.regionDetectorProvider = regionDetectorProvider;
  }

  @Override
  public ConnectionReporter get() {
    // Both providers are consulted on every call, so each reporter gets whatever context and
    // detector they supply at that moment.
    return newInstance(contextProvider.get(), regionDetectorProvider.get());
  }

  public static ConnectionReporter_Factory create(Provider<Context> contextProvider,
      Provider<RegionDetector> regionDetectorProvider) {
    return new ConnectionReporter_Factory(contextProvider, regionDetectorProvider);
  }

  public static ConnectionReporter newInstance(Context context, RegionDetector regionDetector) {
    return new ConnectionReporter(context, regionDetector);
  }
}
