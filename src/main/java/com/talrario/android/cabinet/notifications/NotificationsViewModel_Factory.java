/*
 * Builds NotificationsViewModel instances: create keeps the API provider, and each get call takes
 * an API client from it and passes the client to newInstance, which runs the constructor.
 */
package com.talrario.android.cabinet.notifications;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationsViewModel_Factory implements Factory<NotificationsViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private NotificationsViewModel_Factory(Provider<TalrarioApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  /**
   * The provider is read here rather than in create, so each call returns a new view model.
   */
  @Override
  public NotificationsViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static NotificationsViewModel_Factory create(Provider<TalrarioApi> apiProvider) {
    return new NotificationsViewModel_Factory(apiProvider);
  }

  public static NotificationsViewModel newInstance(TalrarioApi api) {
    return new NotificationsViewModel(api);
  }
}
