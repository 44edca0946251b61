/*
 * Builds LicenseCheckWorker objects by combining two runtime arguments, Context and
 * WorkerParameters, with a LicenseRepository taken from an injected provider. It does not
 * implement Factory because get needs those arguments, and LicenseCheckWorker_AssistedFactory_Impl
 * calls get.
 */
package com.talrario.android.worker;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.talrario.android.data.repository.LicenseRepository;

import dagger.internal.Provider;

public final class LicenseCheckWorker_Factory {
  private final Provider<LicenseRepository> repoProvider;

  private LicenseCheckWorker_Factory(Provider<LicenseRepository> repoProvider) {
    this.repoProvider = repoProvider;
  }

  public LicenseCheckWorker get(Context context, WorkerParameters workerParams) {
    // The repository is fetched from the provider on each call.
    return newInstance(context, workerParams, repoProvider.get());
  }

  public static LicenseCheckWorker_Factory create(Provider<LicenseRepository> repoProvider) {
    return new LicenseCheckWorker_Factory(repoProvider);
  }

  public static LicenseCheckWorker newInstance(Context context, WorkerParameters workerParams,
      LicenseRepository repo) {
    return new LicenseCheckWorker(context, workerParams, repo);
  }
}
