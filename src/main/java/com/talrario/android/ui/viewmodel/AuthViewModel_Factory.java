/*
 * Constructs AuthViewModel from an AuthManager and a Context, each taken from its own provider at
 * the moment get() is called. create only stores the providers, and newInstance holds the
 * constructor call so it can also be used directly.
 */
package com.talrario.android.ui.viewmodel;

import android.content.Context;

import com.talrario.android.data.repository.AuthManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AuthViewModel_Factory implements Factory<AuthViewModel> {
  private final Provider<AuthManager> authManagerProvider;

  private final Provider<Context> contextProvider;

  private AuthViewModel_Factory(Provider<AuthManager> authManagerProvider,
      Provider<Context> contextProvider) {
    this.authManagerProvider = authManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AuthViewModel get() {
    // authManagerProvider is read before contextProvider, and a new view model is built on every
    // call.
    return newInstance(authManagerProvider.get(), contextProvider.get());
  }

  public static AuthViewModel_Factory create(Provider<AuthManager> authManagerProvider,
      Provider<Context> contextProvider) {
    return new AuthViewModel_Factory(authManagerProvider, contextProvider);
  }

  public static AuthViewModel newInstance(AuthManager authManager, Context context) {
    return new AuthViewModel(authManager, context);
  }
}
