/*
 * Hands out KeyModule's true value boxed as a Boolean; create always returns the single instance
 * in InstanceHolder, and get and provide both call KeyModule.provide.
 */
package com.talrario.android.cabinet.payments;

import dagger.internal.Factory;

public final class PaymentHistoryViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PaymentHistoryViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PaymentHistoryViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized only when it is first read, so INSTANCE is created lazily and
   * just once.
   */
  private static final class InstanceHolder {
    static final PaymentHistoryViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PaymentHistoryViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
