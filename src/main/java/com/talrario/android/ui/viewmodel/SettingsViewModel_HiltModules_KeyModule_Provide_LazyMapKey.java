package com.talrario.android.ui.viewmodel;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Keeps the SettingsViewModel type referenced so shrinking does not remove it while the key is
   * held as a string.
   */
  static SettingsViewModel keepFieldType;

  /**
   * Returns the lazy class key name for: com.talrario.android.ui.viewmodel.SettingsViewModel
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.SettingsViewModel";
}
