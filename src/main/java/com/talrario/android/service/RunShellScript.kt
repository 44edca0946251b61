package com.talrario.android.service

import java.io.File

/**
 * Runs a shell script through `sh -c`.
 * Blocks until the process exits.
 */
internal fun runShellScript(script: String): Int? {
    // The output goes to /dev/null: an undrained pipe that fills would block the script.
    val process = ProcessBuilder("sh", "-c", script).redirectErrorStream(true).redirectOutput(File("/dev/null")).start()
    // Blocks the calling thread and returns the script's exit code.
    return process?.waitFor()
}
