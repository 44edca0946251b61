/*
 * Declares the assisted factory Dagger implements to build LicenseCheckWorker from arguments
 * supplied at run time.
 */
package com.talrario.android.worker;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface LicenseCheckWorker_AssistedFactory extends WorkerAssistedFactory<LicenseCheckWorker> {
}
