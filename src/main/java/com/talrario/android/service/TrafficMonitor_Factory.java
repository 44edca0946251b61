/*
 * Supplies TrafficMonitor by pairing a TrafficLogDao from the local database with the TalrarioApi
 * client.
 */
package com.talrario.android.service;

import com.talrario.android.data.api.TalrarioApi;
import com.talrario.android.data.local.dao.TrafficLogDao;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Makes a new TrafficMonitor on every get(); the TrafficLogDao is read before the TalrarioApi.
 */
public final class TrafficMonitor_Factory implements Factory<TrafficMonitor> {
  private final Provider<TrafficLogDao> daoProvider;

  private final Provider<TalrarioApi> apiProvider;

  private TrafficMonitor_Factory(Provider<TrafficLogDao> daoProvider,
      Provider<TalrarioApi> apiProvider) {
    this.daoProvider = daoProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public TrafficMonitor get() {
    return newInstance(daoProvider.get(), apiProvider.get());
  }

  public static TrafficMonitor_Factory create(Provider<TrafficLogDao> daoProvider,
      Provider<TalrarioApi> apiProvider) {
    // create() only records the two providers, so neither the DAO nor the API is requested until
    // get().
    return new TrafficMonitor_Factory(daoProvider, apiProvider);
  }

  public static TrafficMonitor newInstance(TrafficLogDao dao, TalrarioApi api) {
    // newInstance lets callers construct a monitor from a DAO and API they already hold, bypassing
    // both providers.
    return new TrafficMonitor(dao, api);
  }
}
