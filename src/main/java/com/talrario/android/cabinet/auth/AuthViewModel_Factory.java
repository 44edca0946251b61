/*
 * Builds AuthViewModel instances for injection: create stores providers for the API client and the
 * token store, and each get call pulls a value from both and passes them to newInstance, which
 * calls the constructor.
 */
package com.talrario.android.cabinet.auth;

import com.talrario.android.data.api.TalrarioApi;
import com.talrario.android.data.local.TokenStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<TalrarioApi> apiProvider;

  private final Provider<TokenStore> tokenStoreProvider;

  private AuthViewModel_Factory(Provider<TalrarioApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    this.apiProvider = apiProvider;
    this.tokenStoreProvider = tokenStoreProvider;
  }

  /**
   * The providers are read here rather than in create, so every call builds a new view model.
   */
  @Override
  public AuthViewModel get() {
    return newInstance(apiProvider.get(), tokenStoreProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<TalrarioApi> apiProvider,
      Provider<TokenStore> tokenStoreProvider) {
    return new AuthViewModel_Factory(apiProvider, tokenStoreProvider);
  }

  public static AuthViewModel newInstance(TalrarioApi api, TokenStore tokenStore) {
    return new AuthViewModel(api, tokenStore);
  }
}
