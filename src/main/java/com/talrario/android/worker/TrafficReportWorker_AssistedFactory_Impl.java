/*
 * Implements the TrafficReportWorker assisted factory by handing each create call's Context and
 * WorkerParameters to a TrafficReportWorker_Factory, which adds the TrafficMonitor dependency.
 * Both static methods wrap one new instance in an InstanceFactory and differ only in the Provider
 * type returned, javax.inject or Dagger's own.
 */
package com.talrario.android.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TrafficReportWorker_AssistedFactory_Impl implements TrafficReportWorker_AssistedFactory {
  private final TrafficReportWorker_Factory delegateFactory;

  TrafficReportWorker_AssistedFactory_Impl(TrafficReportWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TrafficReportWorker create(Context context, WorkerParameters workerParams) {
    // No work is done here beyond forwarding.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<TrafficReportWorker_AssistedFactory> create(
      TrafficReportWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TrafficReportWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<TrafficReportWorker_AssistedFactory> createFactoryProvider(
      TrafficReportWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TrafficReportWorker_AssistedFactory_Impl(delegateFactory));
  }
}
