/*
 * Produces QrScannerManager objects on demand. create captures a Context provider, get resolves
 * one Context per call and delegates to newInstance, so each get yields a new QrScannerManager
 * built from that Context.
 */
package com.talrario.android.util;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class QrScannerManager_Factory implements Factory<QrScannerManager> {
  private final Provider<Context> contextProvider;

  private QrScannerManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public QrScannerManager get() {
    return newInstance(contextProvider.get());
  }

  public static QrScannerManager_Factory create(Provider<Context> contextProvider) {
    return new QrScannerManager_Factory(contextProvider);
  }

  public static QrScannerManager newInstance(Context context) {
    return new QrScannerManager(context);
  }
}
