/*
 * Creates RegionDetector instances for the dependency graph. create keeps a Context provider, get
 * asks it for a Context on every call, and newInstance builds a new RegionDetector from it with no
 * caching.
 */
package com.talrario.android.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RegionDetector_Factory implements Factory<RegionDetector> {
  private final Provider<Context> contextProvider;

  private RegionDetector_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RegionDetector get() {
    return newInstance(contextProvider.get());
  }

  public static RegionDetector_Factory create(Provider<Context> contextProvider) {
    return new RegionDetector_Factory(contextProvider);
  }

  public static RegionDetector newInstance(Context context) {
    return new RegionDetector(context);
  }
}
