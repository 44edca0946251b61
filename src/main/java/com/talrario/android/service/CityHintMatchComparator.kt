/*
 * Puts configs whose server name contains cityHint, ignoring case, before the rest; b and a are
 * swapped because false sorts before true.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlin.comparisons.compareValues

private class CityHintMatchComparator(
    private val cityHint: String,
) : Comparator<VpnConfig> {
    override fun compare(a: VpnConfig, b: VpnConfig) = compareValues(
        b.serverName.contains(cityHint, ignoreCase = true),
        a.serverName.contains(cityHint, ignoreCase = true),
    )
}
