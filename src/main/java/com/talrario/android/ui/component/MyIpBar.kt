/*
 * Renders a 28dp-high row that shows the public IP address from a MainViewModel.MyIpState, with a
 * label and an optional country flag and name. The label resource depends on state.measured. The
 * colours depend on state.isVpn: the theme accent tints both the background and the address when
 * it is true, and translucent ink shades are used otherwise. A blank ip shows an ellipsis and
 * hides the flag and country entirely.
 */
package com.talrario.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.R
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ink
import com.talrario.android.ui.viewmodel.MainViewModel

// Код страны → эмодзи-флаг.
private val COUNTRY_FLAGS = mapOf(
    "RU" to "🇷🇺", "CZ" to "🇨🇿", "DE" to "🇩🇪", "NL" to "🇳🇱",
    "US" to "🇺🇸", "SG" to "🇸🇬", "RS" to "🇷🇸", "FI" to "🇫🇮",
    "FR" to "🇫🇷", "HK" to "🇭🇰", "CN" to "🇨🇳", "KZ" to "🇰🇿",
    "JP" to "🇯🇵", "KR" to "🇰🇷", "GB" to "🇬🇧", "IT" to "🇮🇹",
    "ES" to "🇪🇸", "SE" to "🇸🇪", "CH" to "🇨🇭", "AT" to "🇦🇹",
    "PL" to "🇵🇱", "TR" to "🇹🇷", "NO" to "🇳🇴", "BR" to "🇧🇷",
    "IN" to "🇮🇳", "TW" to "🇹🇼", "CA" to "🇨🇦", "AU" to "🇦🇺",
    "IR" to "🇮🇷", "BY" to "🇧🇾"
)

private val GreenAccent: Color
    @Composable get() = AppTheme.palette.accent

@Composable
fun MyIpBar(state: MainViewModel.MyIpState, modifier: Modifier = Modifier) {
    // "My IP" после замера, иначе "My exit IP".
    val context = LocalContext.current
    val labelRes = if (state.measured) R.string.my_ip else R.string.my_ip_exit
    val label = context.getString(labelRes)

    // In VPN mode the background is the accent at 12% alpha, otherwise ink at 6%, so the row stays
    // a faint tint in both cases.
    val bgColor = if (state.isVpn) {
        GreenAccent.copy(alpha = 0.12f)
    } else {
        AppTheme.palette.ink(0.06f)
    }
    val ipColor = if (state.isVpn) GreenAccent else AppTheme.palette.ink(0.80f)

    Row(
        modifier = modifier
            .height(28.dp)
            .background(bgColor)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The colon is appended here, so the string resources hold only the bare label.
        Text(
            text = "$label:",
            color = AppTheme.palette.ink(0.5f),
            fontSize = 12.sp
        )
        Spacer(Modifier.width(4.dp))
        // isBlank also treats a whitespace-only ip as unknown.
        if (state.ip.isBlank()) {
            // IP ещё не известен — показываем многоточие.
            Text(
                text = "…",
                color = AppTheme.palette.ink(0.4f),
                fontSize = 12.sp
            )
        } else {
            Text(
                text = state.ip,
                color = ipColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            if (state.countryCode.isNotBlank()) {
                Spacer(Modifier.width(4.dp))
                // The lookup is case-sensitive, so a code not in the map, such as "ru", gives
                // empty text while the 4dp spacer before it is still added.
                Text(text = COUNTRY_FLAGS[state.countryCode] ?: "", fontSize = 13.sp)
            }
            // Shown independently of the flag, so a country name can appear even when no flag is
            // found.
            if (state.country.isNotBlank()) {
                Spacer(Modifier.width(2.dp))
                Text(
                    text = state.country,
                    color = AppTheme.palette.ink(0.55f),
                    fontSize = 12.sp
                )
            }
        }
    }
}
