/*
 * Provides NotificationController instances. The factory holds a Context provider, and get() reads
 * it and hands the result to newInstance, which calls the constructor.
 */
package com.talrario.android.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationController_Factory implements Factory<NotificationController> {
  private final Provider<Context> contextProvider;

  private NotificationController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public NotificationController get() {
    // This factory keeps no instance, so each call constructs a new controller.
    return newInstance(contextProvider.get());
  }

  public static NotificationController_Factory create(Provider<Context> contextProvider) {
    return new NotificationController_Factory(contextProvider);
  }

  public static NotificationController newInstance(Context context) {
    return new NotificationController(context);
  }
}
