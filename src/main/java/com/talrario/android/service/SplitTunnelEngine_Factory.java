/*
 * Supplies SplitTunnelEngine, whose only input is a DomainListRepository. On each call, get()
 * resolves the repository provider and constructs a new engine through newInstance.
 */
package com.talrario.android.service;

import com.talrario.android.data.repository.DomainListRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SplitTunnelEngine_Factory implements Factory<SplitTunnelEngine> {
  private final Provider<DomainListRepository> domainRepoProvider;

  private SplitTunnelEngine_Factory(Provider<DomainListRepository> domainRepoProvider) {
    this.domainRepoProvider = domainRepoProvider;
  }

  @Override
  public SplitTunnelEngine get() {
    return newInstance(domainRepoProvider.get());
  }

  public static SplitTunnelEngine_Factory create(
      Provider<DomainListRepository> domainRepoProvider) {
    // create() just stores the provider, and the repository is not requested until get().
    return new SplitTunnelEngine_Factory(domainRepoProvider);
  }

  public static SplitTunnelEngine newInstance(DomainListRepository domainRepo) {
    return new SplitTunnelEngine(domainRepo);
  }
}
