package com.talrario.android.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine-friendly wrapper that always executes on the IO dispatcher.
 */
internal suspend fun runShellScriptOnIo(script: String): Int? = withContext(Dispatchers.IO) {
    // waitFor blocks, so it must stay off the main thread.
    runShellScript(script)
}
