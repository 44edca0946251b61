/*
 * Constructs TrafficReportWorker objects from a Context and WorkerParameters supplied at call time
 * plus a TrafficMonitor drawn from an injected provider. Because get takes those runtime arguments
 * it does not implement Factory, and TrafficReportWorker_AssistedFactory_Impl delegates to it.
 */
package com.talrario.android.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.talrario.android.service.TrafficMonitor;

import dagger.internal.Provider;

public final class TrafficReportWorker_Factory {
  private final Provider<TrafficMonitor> trafficMonitorProvider;

  private TrafficReportWorker_Factory(Provider<TrafficMonitor> trafficMonitorProvider) {
    this.trafficMonitorProvider = trafficMonitorProvider;
  }

  public TrafficReportWorker get(Context context, WorkerParameters workerParams) {
    // A TrafficMonitor is requested from the provider on each call, before the worker is
    // constructed.
    return newInstance(context, workerParams, trafficMonitorProvider.get());
  }

  public static TrafficReportWorker_Factory create(
      Provider<TrafficMonitor> trafficMonitorProvider) {
    return new TrafficReportWorker_Factory(trafficMonitorProvider);
  }

  public static TrafficReportWorker newInstance(Context context, WorkerParameters workerParams,
      TrafficMonitor trafficMonitor) {
    return new TrafficReportWorker(context, workerParams, trafficMonitor);
  }
}
