/*
 * Supplies RemoteProtocolChainProvider from a Context. Each get() resolves the context provider
 * and builds a new instance through newInstance. SmartProtocolSelector_Factory takes a provider of
 * this type as its third input.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteProtocolChainProvider_Factory implements Factory<RemoteProtocolChainProvider> {
  private final Provider<Context> contextProvider;

  private RemoteProtocolChainProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RemoteProtocolChainProvider get() {
    return newInstance(contextProvider.get());
  }

  public static RemoteProtocolChainProvider_Factory create(Provider<Context> contextProvider) {
    return new RemoteProtocolChainProvider_Factory(contextProvider);
  }

  public static RemoteProtocolChainProvider newInstance(Context context) {
    return new RemoteProtocolChainProvider(context);
  }
}
