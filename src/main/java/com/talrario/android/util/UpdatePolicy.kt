package com.talrario.android.util

/**
 * Pure version-comparison + decision logic for the in-app "check for updates" flow. No I/O, no
 * Android.
 *
 * Versions are dotted-numeric ("X.Y.Z"). Components are compared numerically in order; a component
 * that is not a number counts as 0.
 */
object UpdatePolicy {

    sealed class Decision {
        /** No newer build is known — nothing to do. */
        object UpToDate : Decision()

        /** A newer build exists and the installed one is not below the floor — offer an upgrade. */
        data class Optional(val version: String) : Decision()

        /** A newer build exists and the installed one is below the floor — the user must upgrade. */
        data class Mandatory(val version: String) : Decision()

        /** The version source did not answer. */
        object Unreachable : Decision()
    }

    /** -1 if a<b, 0 if equal, +1 if a>b, comparing dotted-numeric components left to right. */
    fun compareVersions(a: String, b: String): Int {
        // A non-numeric component becomes 0: "1.2.x" is [1,2,0] and "" is [0]. Whitespace is
        // trimmed only at the ends.
        fun comp(v: String) = v.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val pa = comp(a); val pb = comp(b)
        // Missing trailing components count as 0, so "1.2" equals "1.2.0".
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            // Comparison is numeric, not textual: "1.10" vs "1.9" compares 10 with 9 and returns
            // +1.
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    fun isNewer(candidate: String, than: String): Boolean = compareVersions(candidate, than) > 0

    /**
     * A newer (non-blank) latest is Mandatory when the current build is below min_supported,
     * otherwise Optional; without a newer latest the result is UpToDate.
     */
    fun classify(current: String, latest: String?, minSupported: String?, reachable: Boolean): Decision {
        if (!reachable) return Decision.Unreachable
        // A blank latest is treated the same as no latest.
        val hint = latest?.takeIf { it.isNotBlank() }
        val newer = hint != null && isNewer(hint, current)
        // Being below the floor without a newer latest still yields UpToDate.
        val belowFloor = !minSupported.isNullOrBlank() && compareVersions(current, minSupported) < 0
        return when {
            // newer is true only when hint is non-null, so the !! cannot fail here.
            newer && belowFloor -> Decision.Mandatory(hint!!)
            newer -> Decision.Optional(hint!!)
            else -> Decision.UpToDate
        }
    }
}
