/*
 * Creates OpenVpnEngine objects from an Android Context. create() stores the context provider.
 * Each get() reads it and constructs a new engine through newInstance, which callers may also use
 * directly.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OpenVpnEngine_Factory implements Factory<OpenVpnEngine> {
  private final Provider<Context> contextProvider;

  private OpenVpnEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OpenVpnEngine get() {
    return newInstance(contextProvider.get());
  }

  public static OpenVpnEngine_Factory create(Provider<Context> contextProvider) {
    return new OpenVpnEngine_Factory(contextProvider);
  }

  public static OpenVpnEngine newInstance(Context context) {
    return new OpenVpnEngine(context);
  }
}
