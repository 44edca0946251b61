/*
 * Holds PaymentHistoryViewModel's full class name as the string key for the KeyModule map entry.
 */
package com.talrario.android.cabinet.payments;

public final class PaymentHistoryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.talrario.android.cabinet.payments.PaymentHistoryViewModel";

  static PaymentHistoryViewModel keepFieldType;
}
