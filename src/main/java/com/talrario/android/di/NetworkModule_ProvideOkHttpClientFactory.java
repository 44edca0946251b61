/*
 * Builds the OkHttpClient from an AuthInterceptor and a RetryInterceptor. get() fetches both
 * interceptors from their providers and passes them to provideOkHttpClient. That method asks the
 * NetworkModule singleton to assemble the client and refuses a null result.
 */
package com.talrario.android.di;

import com.talrario.android.data.api.AuthInterceptor;
import com.talrario.android.data.api.RetryInterceptor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import okhttp3.OkHttpClient;

public final class NetworkModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<AuthInterceptor> authInterceptorProvider;

  private final Provider<RetryInterceptor> retryInterceptorProvider;

  private NetworkModule_ProvideOkHttpClientFactory(
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<RetryInterceptor> retryInterceptorProvider) {
    this.authInterceptorProvider = authInterceptorProvider;
    this.retryInterceptorProvider = retryInterceptorProvider;
  }

  @Override
  public OkHttpClient get() {
    // Java evaluates arguments left to right, so the auth interceptor is resolved before the retry
    // interceptor. The module is asked for a client again on every call.
    return provideOkHttpClient(authInterceptorProvider.get(), retryInterceptorProvider.get());
  }

  public static NetworkModule_ProvideOkHttpClientFactory create(
      Provider<AuthInterceptor> authInterceptorProvider,
      Provider<RetryInterceptor> retryInterceptorProvider) {
    // create() only stores the two providers, and neither interceptor is requested until get().
    return new NetworkModule_ProvideOkHttpClientFactory(authInterceptorProvider, retryInterceptorProvider);
  }

  public static OkHttpClient provideOkHttpClient(AuthInterceptor authInterceptor,
      RetryInterceptor retryInterceptor) {
    // Throws NullPointerException when the module yields null instead of a client.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpClient(authInterceptor, retryInterceptor));
  }
}
