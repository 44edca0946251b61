/*
 * Creates SingBoxEngine objects from a Context. create() stores the context provider, and every
 * get() resolves it and builds a new engine through the static newInstance.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SingBoxEngine_Factory implements Factory<SingBoxEngine> {
  private final Provider<Context> contextProvider;

  private SingBoxEngine_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SingBoxEngine get() {
    return newInstance(contextProvider.get());
  }

  public static SingBoxEngine_Factory create(Provider<Context> contextProvider) {
    return new SingBoxEngine_Factory(contextProvider);
  }

  public static SingBoxEngine newInstance(Context context) {
    return new SingBoxEngine(context);
  }
}
