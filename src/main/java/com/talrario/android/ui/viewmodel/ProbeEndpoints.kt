package com.talrario.android.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

/**
 * Измеряет все адреса ПАРАЛЛЕЛЬНО; число одновременных проб ограничивает
 * семафор [probeSemaphore]. Возвращается, когда дождётся всех проб.
 */
internal suspend fun probeEndpoints(
    scope: CoroutineScope,
    endpoints: List<ServerEndpoint>,
    probeSemaphore: Semaphore,
    model: SettingsViewModel,
) {
    // Every endpoint gets a coroutine right away. The semaphore, not list order, decides how many
    // probes run at once.
    val jobs = endpoints.map { endpoint ->
        scope.async { probeEndpoint(probeSemaphore, model, endpoint) }
    }
    // Probes are awaited in list order, so the first failed probe in that order rethrows here.
    jobs.forEach { it.await() }
}
