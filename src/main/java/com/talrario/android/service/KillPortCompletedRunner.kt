package com.talrario.android.service

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class KillPortCompletedRunner(
    private val proc: Ref.ObjectRef<Process?>,
    private val script: String,
) {
    suspend operator fun invoke(): Int? =
        withContext(Dispatchers.IO) {
            val p = Runtime.getRuntime().exec(arrayOf("sh", "-c", script))
            // Publishing the process before waitFor lets another holder of the ref reach it while
            // this blocks.
            proc.element = p
            // Returns the script's exit code.
            p.waitFor()
        }
}
