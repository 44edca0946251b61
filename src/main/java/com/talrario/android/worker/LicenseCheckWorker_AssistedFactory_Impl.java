/*
 * Implements the LicenseCheckWorker assisted factory by forwarding each create call, with its
 * Context and WorkerParameters, to a LicenseCheckWorker_Factory that adds the repository
 * dependency. The two static methods each wrap one new instance in an InstanceFactory, differing
 * only in which Provider type they return.
 */
package com.talrario.android.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class LicenseCheckWorker_AssistedFactory_Impl implements LicenseCheckWorker_AssistedFactory {
  private final LicenseCheckWorker_Factory delegateFactory;

  LicenseCheckWorker_AssistedFactory_Impl(LicenseCheckWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public LicenseCheckWorker create(Context context, WorkerParameters workerParams) {
    // Runtime arguments pass straight through unchanged.
    return delegateFactory.get(context, workerParams);
  }

  public static Provider<LicenseCheckWorker_AssistedFactory> create(
      LicenseCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LicenseCheckWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<LicenseCheckWorker_AssistedFactory> createFactoryProvider(
      LicenseCheckWorker_Factory delegateFactory) {
    return InstanceFactory.create(new LicenseCheckWorker_AssistedFactory_Impl(delegateFactory));
  }
}
