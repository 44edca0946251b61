/*
 * Supplies the TalrarioApi built from Retrofit for injection. provideTalrarioApi can also be used
 * on its own when a Retrofit instance is already at hand.
 */
package com.talrario.android.di;

import com.talrario.android.data.api.TalrarioApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

/**
 * Builds the TalrarioApi from Retrofit; every get() reads Retrofit from its provider and calls the
 * module again.
 */
public final class NetworkModule_ProvideTalrarioApiFactory implements Factory<TalrarioApi> {
  private final Provider<Retrofit> retrofitProvider;

  private NetworkModule_ProvideTalrarioApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public TalrarioApi get() {
    return provideTalrarioApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideTalrarioApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    // create() only stores the provider, so Retrofit is not read until the first get().
    return new NetworkModule_ProvideTalrarioApiFactory(retrofitProvider);
  }

  public static TalrarioApi provideTalrarioApi(Retrofit retrofit) {
    // NetworkModule turns the Retrofit instance into the API. If it returns null,
    // checkNotNullFromProvides throws NullPointerException rather than returning.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideTalrarioApi(retrofit));
  }
}
