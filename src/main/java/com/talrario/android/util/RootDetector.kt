package com.talrario.android.util

import java.io.File
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RootDetector @Inject constructor() {

    /** True when root binaries, Magisk paths or an executable su are found. */
    fun check(): Boolean = isRooted()

    /**
     * Kept in the companion so isRooted can be called without an injected instance.
     */
    companion object {
        private val ROOT_BINARIES = listOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
        )

        private val MAGISK_PATHS = listOf(
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/modules",
        )

        fun isRooted(): Boolean {
            // Check common root binary locations
            for (path in ROOT_BINARIES) {
                // Any single existing path counts as rooted; File.exists may return false when the
                // path is unreadable to the app.
                if (File(path).exists()) return true
            }
            // Check Magisk
            for (path in MAGISK_PATHS) {
                if (File(path).exists()) return true
            }
            // Check if su at /system/xbin can be executed
            try {
                // exec succeeding only means the binary launched; the process is not waited on and
                // its output is not checked.
                Runtime.getRuntime().exec(arrayOf("/system/xbin/su", "-c", "id"))
                // Reached only when exec did not throw, i.e. the binary exists and could be
                // started.
                return true
            } catch (_: Exception) {}
            return false
        }
    }
}
