/*
 * Supplies ErrorLogger instances to Dagger. create stores a Context provider, and each get call
 * reads one Context from it and passes it to newInstance, which invokes the ErrorLogger
 * constructor.
 */
package com.talrario.android.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ErrorLogger_Factory implements Factory<ErrorLogger> {
  private final Provider<Context> contextProvider;

  private ErrorLogger_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ErrorLogger get() {
    return newInstance(contextProvider.get());
  }

  public static ErrorLogger_Factory create(Provider<Context> contextProvider) {
    return new ErrorLogger_Factory(contextProvider);
  }

  public static ErrorLogger newInstance(Context context) {
    return new ErrorLogger(context);
  }
}
