/*
 * Supplies XrayEngine objects from a Context provider: create stores the provider, and each get()
 * reads it and builds an engine through newInstance.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class XrayEngine_Factory implements Factory<XrayEngine> {
  private final Provider<Context> contextProvider;

  private XrayEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public XrayEngine get() {
    // Nothing is cached, so two get() calls give two distinct XrayEngine objects.
    return newInstance(contextProvider.get());
  }

  public static XrayEngine_Factory create(Provider<Context> contextProvider) {
    return new XrayEngine_Factory(contextProvider);
  }

  public static XrayEngine newInstance(Context context) {
    return new XrayEngine(context);
  }
}
