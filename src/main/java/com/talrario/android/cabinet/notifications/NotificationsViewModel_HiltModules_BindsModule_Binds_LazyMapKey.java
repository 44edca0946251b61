/*
 * Stores NotificationsViewModel's full class name as the string form of the BindsModule map key,
 * along with a field of that type.
 */
package com.talrario.android.cabinet.notifications;

public final class NotificationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.talrario.android.cabinet.notifications.NotificationsViewModel";

  static NotificationsViewModel keepFieldType;
}
