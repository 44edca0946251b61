package com.talrario.android.ui.viewmodel;

public final class LicenseViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Key used to inject {@link LicenseViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.LicenseViewModel";

  /**
   * Keeps the LicenseViewModel type referenced so shrinking does not drop or rename it.
   */
  static LicenseViewModel keepFieldType;
}
