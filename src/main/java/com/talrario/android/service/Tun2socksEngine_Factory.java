/*
 * Builds Tun2socksEngine instances from an Android Context. The factory holds only the context
 * provider, and each get() resolves it and constructs a fresh engine through the static
 * newInstance.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Tun2socksEngine_Factory implements Factory<Tun2socksEngine> {
  private final Provider<Context> contextProvider;

  private Tun2socksEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Tun2socksEngine get() {
    return newInstance(contextProvider.get());
  }

  public static Tun2socksEngine_Factory create(Provider<Context> contextProvider) {
    return new Tun2socksEngine_Factory(contextProvider);
  }

  public static Tun2socksEngine newInstance(Context context) {
    return new Tun2socksEngine(context);
  }
}
