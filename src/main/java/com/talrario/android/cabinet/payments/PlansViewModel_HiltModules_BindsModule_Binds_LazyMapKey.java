/*
 * Keeps PlansViewModel's full class name as the string key for the BindsModule map entry.
 */
package com.talrario.android.cabinet.payments;

public final class PlansViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.talrario.android.cabinet.payments.PlansViewModel";

  static PlansViewModel keepFieldType;
}
