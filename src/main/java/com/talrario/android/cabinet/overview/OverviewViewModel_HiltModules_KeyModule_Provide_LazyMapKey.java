/*
 * Keeps OverviewViewModel's full class name as the string key for the KeyModule map entry.
 */
package com.talrario.android.cabinet.overview;

public final class OverviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.talrario.android.cabinet.overview.OverviewViewModel";

  static OverviewViewModel keepFieldType;
}
