package com.talrario.android.ui.viewmodel;

public final class HotspotViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Key used to inject {@link HotspotViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.HotspotViewModel";

  /**
   * Holds a type reference so shrinking keeps HotspotViewModel under this name.
   */
  static HotspotViewModel keepFieldType;
}
