/*
 * Supplies ServerCache instances built from a Context. Each get() resolves the context and
 * constructs a new cache, so the factory itself holds no cache state between calls.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ServerCache_Factory implements Factory<ServerCache> {
  private final Provider<Context> contextProvider;

  private ServerCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ServerCache get() {
    return newInstance(contextProvider.get());
  }

  public static ServerCache_Factory create(Provider<Context> contextProvider) {
    return new ServerCache_Factory(contextProvider);
  }

  public static ServerCache newInstance(Context context) {
    return new ServerCache(context);
  }
}
