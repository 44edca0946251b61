/*
 * Renders a license activation form: a titled card with a key entry field, an activate button, a
 * QR scan button and an optional result line. The typed key lives only in local remembered state.
 * Pressing activate hands it to the view model, which publishes its outcome through
 * activationResult; the screen collects that flow and redraws the message. The colour getters read
 * the current theme palette, so they can only be read during composition.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.R
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.theme.ink
import com.talrario.android.ui.viewmodel.LicenseViewModel

/**
 * Internal rather than private, so other files in the module can use the same accent; the getter
 * re-reads the palette on each access, so a theme change is picked up on recomposition.
 */
internal val AccentGreen: Color
    @Composable get() = AppTheme.palette.accent

private val CardBg: Color
    @Composable get() = AppTheme.palette.ink(0.04f)

private val CardBorder: Color
    /**
     * Uses the settings text colour at 15% opacity, so the card outline stays faint against the
     * card fill.
     */
    @Composable get() = AppTheme.palette.textSettings.copy(alpha = 0.15f)

private val TextPrimary: Color
    @Composable get() = AppTheme.palette.textPrimary

private val TextHint: Color
    @Composable get() = AppTheme.palette.textHint

@Composable
fun LicenseScreen(model: LicenseViewModel = hiltViewModel()) {
    // Held with remember only, so the typed key is lost when the screen leaves composition or the
    // activity is recreated.
    var input by remember { mutableStateOf("") }
    // Null means no activation attempt has reported yet, and the result line is not drawn.
    val result by model.activationResult.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(AppTheme.palette.background).padding(20.dp)) {
        Text(
            stringResource(R.string.activate_license),
            color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(24.dp))

        // License card
        Column(
            modifier = Modifier.fillMaxWidth().border(1.dp, CardBorder, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp)).background(CardBg).padding(14.dp)
        ) {
            // Header
            Row(modifier = Modifier.padding(bottom = 12.dp)) {
                Text(text = "\uD83D\uDD11", fontSize = 15.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.license).uppercase(),
                    color = AccentGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp
                )
            }
            // Uppercasing runs before filtering, so lowercase letters survive. For example, "ab-12
            // cd" becomes "AB12CD". Truncation runs last, so a long pasted key keeps its first 24
            // valid characters.
            OutlinedTextField(
                value = input,
                // Keep only uppercase letters and digits, at most 24 characters
                onValueChange = { input = it.uppercase().replace(Regex("[^A-Z0-9]"), "").take(24) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.license)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    cursorColor = AccentGreen,
                    focusedBorderColor = AccentGreen,
                    unfocusedBorderColor = CardBorder,
                    focusedLabelColor = AccentGreen
                )
            )
            Spacer(Modifier.height(12.dp))
            // Both buttons take weight 1f, so they split the row width equally after the 8dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current input is passed as is, even if it is empty or shorter than 24
                // characters; any length check is left to activate.
                Button(
                    onClick = { model.activate(input) },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentGreen)
                ) { Text(stringResource(R.string.activate_button), fontWeight = FontWeight.SemiBold) }
                // The scan is only started here; this screen does not fill the input field with a
                // scanned key, so any outcome must arrive through activationResult.
                OutlinedButton(
                    onClick = { model.startQrScan() },
                    modifier = Modifier.weight(1f).height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, AccentGreen.copy(alpha = 0.5f))
                ) { Text(stringResource(R.string.activation_from_qr), color = AccentGreen) }
            }
            result?.let {
                Spacer(Modifier.height(12.dp))
                // The colour depends on a leading check mark. "✓ Activated" shows in the accent
                // colour, and any other text, including an empty string, shows in the danger
                // colour.
                Text(it, color = if (it.startsWith("✓")) AccentGreen else AppTheme.palette.danger, fontSize = 13.sp)
            }
        }
    }
}
