/*
 * Draws one row of a country server dropdown, showing the flag, the label, an optional latency
 * estimate and a coloured health dot. The constructor takes the list and shared state, and invoke
 * is then called for each index inside a lazy item scope. The health colour comes from the
 * settings view model: a blocked server shows danger, then a crowdsourced rate picks a band, and
 * otherwise UDP-only status and protocol availability decide. A click is handed to
 * ServerDropdownCountryClick along with the selection callback and the expanded and search-query
 * states.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.domain.model.VpnProtocol
import com.talrario.android.service.ServerLatencyCache
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.tv.tvFocusable
import com.talrario.android.ui.viewmodel.SettingsViewModel

class ServerDropdownItemContent(
    private val items: List<DisplayCountry>,
    private val selectedServer: String,
    private val currentProtocol: VpnProtocol,
    private val healthVersion: Int,
    private val onServerSelected: (String) -> Unit,
    private val settingsViewModel: SettingsViewModel?,
    private val expandedState: MutableState<Boolean>,
    private val searchQueryState: MutableState<String>
) {

    @Composable
    fun LazyItemScope.invoke(index: Int) {
        // The index must be within items, or the list lookup throws.
        val country = items[index]
        val isSelected = country.code == selectedServer

        // Health indicator colour of the country's server; none for "auto" or unknown servers
        val healthColor = remember(country.code, currentProtocol, healthVersion) {
            if (country.code == "auto") null
            else settingsViewModel?.getServerIpForCountry(country.code)?.let { ip ->
                settingsViewModel?.let { vm ->
                    val ph = vm.protocolToHealthName(currentProtocol)
                    // The blocked check comes first, so a blocked server shows danger even when
                    // its crowdsourced rate is high.
                    when {
                        vm.isServerBlocked(ip) -> AppTheme.palette.danger
                        else -> vm.getCrowdsourceRate(ip, ph)?.let { rate ->
                            when {
                                // Crowdsourced rate bands (the feed's 0.0–1.0): above 0.6 is green,
                                // above 0.3 up to 0.6 is amber, 0.3 or below is red; e.g. 0.45 gives amber.
                                rate > 0.6f -> AppTheme.palette.success
                                rate > 0.3f -> AppTheme.palette.warning
                                else -> AppTheme.palette.danger
                            }
                        } ?: when {
                            // With no rate, UDP-only is checked before protocol availability, so a
                            // UDP-only server shows amber even when the protocol is listed as
                            // available.
                            vm.isServerUdpOnly(ip) -> AppTheme.palette.warning
                            vm.isProtocolAvailableOnServer(ip, ph) -> AppTheme.palette.success
                            else -> AppTheme.palette.warning
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .background(if (isSelected) AccentGreen.copy(alpha = 0.1f) else Color.Transparent)
                .tvFocusable()
                .clickable(onClick = ServerDropdownCountryClick(onServerSelected, country, expandedState, searchQueryState))
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(country.flag, fontSize = 16.sp)
            Spacer(Modifier.width(10.dp))
            Text(
                country.label,
                color = if (isSelected) AccentGreen else AppTheme.palette.textPrimary,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.weight(1f),
                lineHeight = 18.sp
            )
            // This lookup is not remembered, so the cache is read again on every recomposition of
            // the row.
            val latency = if (country.code == "auto") null
                else ServerLatencyCache.bestForCountry(country.code)
            if (latency != null) {
                // A cached value of 42 is shown as "~42 ms".
                Text("~${latency} ms", color = AppTheme.palette.textHint, fontSize = 11.sp)
                Spacer(Modifier.width(6.dp))
            }
            // The dot is left out when healthColor is null, which happens for "auto", with no view
            // model, or when no IP is found.
            healthColor?.let { Text("\u25CF", color = it, fontSize = 8.sp) }
        }
    }
}
