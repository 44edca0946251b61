package com.talrario.android.ui.viewmodel;

public final class HotspotViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Key used to inject {@link HotspotViewModel} into a map using {@code LazyClassKey}.
   */
  public static String lazyClassKeyName = "com.talrario.android.ui.viewmodel.HotspotViewModel";

  /**
   * Keeps the HotspotViewModel type referenced so shrinking does not drop or rename it.
   */
  static HotspotViewModel keepFieldType;
}
