package com.talrario.android.ui.viewmodel;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Keeps the MainViewModel type referenced so shrinking does not drop it while the key is a
   * string.
   */
  static MainViewModel keepFieldType;

  /**
   * Returns the lazy class key name for: com.talrario.android.ui.viewmodel.MainViewModel
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.MainViewModel";
}
