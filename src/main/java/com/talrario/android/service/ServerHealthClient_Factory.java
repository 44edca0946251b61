/*
 * Builds ServerHealthClient from a Context, and get() resolves the context provider and calls
 * newInstance each time. Providers of this type feed both DynamicServerResolver_Factory and
 * SmartProtocolSelector_Factory.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ServerHealthClient_Factory implements Factory<ServerHealthClient> {
  private final Provider<Context> contextProvider;

  private ServerHealthClient_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ServerHealthClient get() {
    return newInstance(contextProvider.get());
  }

  public static ServerHealthClient_Factory create(Provider<Context> contextProvider) {
    return new ServerHealthClient_Factory(contextProvider);
  }

  public static ServerHealthClient newInstance(Context context) {
    return new ServerHealthClient(context);
  }
}
