/*
 * Supplies DoubleVpnManager instances built from a Context. Each get() resolves the context
 * provider and constructs a new manager through newInstance, which callers can also invoke
 * directly.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DoubleVpnManager_Factory implements Factory<DoubleVpnManager> {
  private final Provider<Context> contextProvider;

  private DoubleVpnManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DoubleVpnManager get() {
    return newInstance(contextProvider.get());
  }

  public static DoubleVpnManager_Factory create(Provider<Context> contextProvider) {
    // create() does no work beyond storing the provider.
    return new DoubleVpnManager_Factory(contextProvider);
  }

  public static DoubleVpnManager newInstance(Context context) {
    return new DoubleVpnManager(context);
  }
}
