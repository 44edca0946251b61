package com.talrario.android.service

/**
 * Runs a shell script through `sh -c`.
 * Blocks until the process exits.
 */
internal fun runShellScript(script: String): Int? {
    val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", script))
    // Blocks the calling thread and returns the script's exit code.
    return process?.waitFor()
}
