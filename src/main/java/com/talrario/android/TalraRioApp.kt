package com.talrario.android

import android.app.Application
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import androidx.work.WorkManager
import com.talrario.android.data.api.EndpointRegistry
import com.talrario.android.data.api.FrontingConfigRefreshWorker
import com.talrario.android.util.FileLogger
import com.talrario.android.worker.LicenseCheckWorker
import com.talrario.android.worker.TrafficReportWorker
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * Application: Hilt's root, WorkManager's configuration (the `@HiltWorker` workers need
 * [HiltWorkerFactory]) and what the code expects done once at start.
 */
@HiltAndroidApp(Application::class)
class TalraRioApp : Hilt_TalraRioApp(), Configuration.Provider {

    @Inject lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    override fun onCreate() {
        super.onCreate()
        FileLogger.init(this)
        EndpointRegistry.install(this)
        // Periodic work; KEEP in each schedule leaves an existing one untouched on later starts.
        val workManager = WorkManager.getInstance(this)
        LicenseCheckWorker.schedule(workManager)
        TrafficReportWorker.schedule(workManager)
        FrontingConfigRefreshWorker.schedule(this)
    }
}
