/*
 * Holds AuthViewModel's full class name as the string key for the BindsModule map entry.
 */
package com.talrario.android.cabinet.auth;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.talrario.android.cabinet.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
