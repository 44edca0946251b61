/*
 * Creates TrustTunnelEngine objects from a Context. create() stores the context provider, and each
 * get() reads it and builds a new engine through newInstance, with nothing cached in between.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TrustTunnelEngine_Factory implements Factory<TrustTunnelEngine> {
  private final Provider<Context> contextProvider;

  private TrustTunnelEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public TrustTunnelEngine get() {
    return newInstance(contextProvider.get());
  }

  public static TrustTunnelEngine_Factory create(Provider<Context> contextProvider) {
    return new TrustTunnelEngine_Factory(contextProvider);
  }

  public static TrustTunnelEngine newInstance(Context context) {
    return new TrustTunnelEngine(context);
  }
}
