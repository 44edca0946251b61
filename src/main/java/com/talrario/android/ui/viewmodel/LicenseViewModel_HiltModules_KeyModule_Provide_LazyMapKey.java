package com.talrario.android.ui.viewmodel;

public final class LicenseViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Key used to inject {@link LicenseViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.LicenseViewModel";

  /**
   * Holds a type reference so shrinking keeps LicenseViewModel under this name.
   */
  static LicenseViewModel keepFieldType;
}
