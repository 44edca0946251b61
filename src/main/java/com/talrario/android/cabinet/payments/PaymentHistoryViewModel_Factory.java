/*
 * Builds PaymentHistoryViewModel instances: create keeps the API provider, and each get call takes
 * a client from it and passes the client to newInstance, which runs the constructor.
 */
package com.talrario.android.cabinet.payments;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PaymentHistoryViewModel_Factory implements Factory<PaymentHistoryViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private PaymentHistoryViewModel_Factory(Provider<TalrarioApi> apiProvider) {
    this.apiProvider = apiProvider;
  }

  /**
   * The provider is read on each call rather than in create, so each call returns a new view
   * model.
   */
  @Override
  public PaymentHistoryViewModel get() {
    return newInstance(apiProvider.get());
  }

  public static PaymentHistoryViewModel_Factory create(Provider<TalrarioApi> apiProvider) {
    return new PaymentHistoryViewModel_Factory(apiProvider);
  }

  public static PaymentHistoryViewModel newInstance(TalrarioApi api) {
    return new PaymentHistoryViewModel(api);
  }
}
