/*
 * Wires DynamicServerResolver to its three inputs: a Context, a CredentialProvider and a
 * ServerHealthClient. create() stores the three providers. Each get() resolves them in constructor
 * order and builds a new resolver with newInstance.
 */
package com.talrario.android.service;

import android.content.Context;

import com.talrario.android.data.repository.CredentialProvider;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DynamicServerResolver_Factory implements Factory<DynamicServerResolver> {
  private final Provider<Context> contextProvider;

  /**
   * This field holds the Provider wrapper, and the CredentialProvider object itself arrives only
   * when get() is called on it.
   */
  private final Provider<CredentialProvider> credentialProvider;

  private final Provider<ServerHealthClient> serverHealthClientProvider;

  private DynamicServerResolver_Factory(Provider<Context> contextProvider,
      Provider<CredentialProvider> credentialProvider,
      Provider<ServerHealthClient> serverHealthClientProvider) {
    this.contextProvider = contextProvider;
    this.credentialProvider = credentialProvider;
    this.serverHealthClientProvider = serverHealthClientProvider;
  }

  @Override
  public DynamicServerResolver get() {
    // Arguments resolve left to right: context, then credentials, then health client. Each call
    // creates a fresh resolver.
    return newInstance(contextProvider.get(), credentialProvider.get(), serverHealthClientProvider.get());
  }

  public static DynamicServerResolver_Factory create(Provider<Context> contextProvider,
      Provider<CredentialProvider> credentialProvider,
      Provider<ServerHealthClient> serverHealthClientProvider) {
    return new DynamicServerResolver_Factory(contextProvider, credentialProvider, serverHealthClientProvider);
  }

  public static DynamicServerResolver newInstance(Context context,
      CredentialProvider credentialProvider, ServerHealthClient serverHealthClient) {
    // The arguments go straight to the constructor in the same order, with no checks here.
    return new DynamicServerResolver(context, credentialProvider, serverHealthClient);
  }
}
