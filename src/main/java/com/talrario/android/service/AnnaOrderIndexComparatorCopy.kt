/*
 * Orders VPN configs by the position of their server host in annaOrder, so hosts missing from it
 * (indexOf gives -1) come first.
 */
package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import kotlin.comparisons.compareValues

private class AnnaOrderIndexComparatorCopy(
    private val annaOrder: List<String>,
) : Comparator<VpnConfig> {
    override fun compare(a: VpnConfig, b: VpnConfig) =
        compareValues(annaOrder.indexOf(a.serverHost), annaOrder.indexOf(b.serverHost))
}
