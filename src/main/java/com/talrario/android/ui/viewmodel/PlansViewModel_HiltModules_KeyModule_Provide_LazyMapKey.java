package com.talrario.android.ui.viewmodel;

public final class PlansViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Keeps the PlansViewModel type referenced so shrinking does not drop it while the key is a
   * string.
   */
  static PlansViewModel keepFieldType;

  /**
   * Returns the lazy class key name for: com.talrario.android.ui.viewmodel.PlansViewModel
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.PlansViewModel";
}
