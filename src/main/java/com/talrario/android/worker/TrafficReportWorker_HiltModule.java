/*
 * Adds the TrafficReportWorker assisted factory to a Dagger map of worker factories, keyed by the
 * worker's fully qualified class name string.
 */
package com.talrario.android.worker;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface TrafficReportWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.talrario.android.worker.TrafficReportWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      TrafficReportWorker_AssistedFactory factory);
}
