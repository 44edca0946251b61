package com.talrario.android.ui.viewmodel;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Key used to inject {@link AuthViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.AuthViewModel";

  /**
   * Holds a type reference so shrinking keeps AuthViewModel under this name.
   */
  static AuthViewModel keepFieldType;
}
