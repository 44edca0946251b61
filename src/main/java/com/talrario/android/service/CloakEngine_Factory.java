/*
 * Creates a CloakEngine from a Context. create() keeps the context provider, and each get() reads
 * it and builds a fresh engine through newInstance, so no engine is shared between calls.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CloakEngine_Factory implements Factory<CloakEngine> {
  private final Provider<Context> contextProvider;

  private CloakEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CloakEngine get() {
    return newInstance(contextProvider.get());
  }

  public static CloakEngine_Factory create(Provider<Context> contextProvider) {
    return new CloakEngine_Factory(contextProvider);
  }

  public static CloakEngine newInstance(Context context) {
    return new CloakEngine(context);
  }
}
