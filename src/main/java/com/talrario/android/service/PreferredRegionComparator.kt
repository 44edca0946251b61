/*
 * Ranks configs by the first preferred entry found in their server name, ignoring case, so earlier
 * entries sort first.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlin.comparisons.compareValues

private class PreferredRegionComparator(
    private val preferred: List<String>,
) : Comparator<VpnConfig> {
    override fun compare(a: VpnConfig, b: VpnConfig): Int {
        fun rank(c: VpnConfig): Int {
            val idx = preferred.indexOfFirst { c.serverName.contains(it, ignoreCase = true) }
            // Unmatched configs rank after every match; with two preferred entries they get 3.
            return if (idx < 0) preferred.size + 1 else idx
        }
        return compareValues(rank(a), rank(b))
    }
}
