package com.talrario.android.ui.viewmodel;

public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Key used to inject {@link AuthViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.AuthViewModel";

  /**
   * Keeps the AuthViewModel type referenced so shrinking does not remove or rename it.
   */
  static AuthViewModel keepFieldType;
}
