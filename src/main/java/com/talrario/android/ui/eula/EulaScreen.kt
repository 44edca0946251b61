package com.talrario.android.ui.eula

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.R
import com.talrario.android.ui.component.TypewriterText
import com.talrario.android.ui.theme.AppTheme

/**
 * First-launch terms screen: accept goes on to the app, decline closes it.
 */
@Composable
fun EulaScreen(onAccept: () -> Unit, onDecline: () -> Unit) {
    val palette = AppTheme.palette
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(stringResource(R.string.eula_title), color = palette.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            TypewriterText(text = stringResource(R.string.eula_text), color = palette.textSecondary, showCursor = false)
        }
        Spacer(Modifier.height(24.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            OutlinedButton(onClick = onDecline) { Text(stringResource(R.string.eula_decline), color = palette.textSecondary) }
            Button(onClick = onAccept, colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.textOnAccent)) {
                Text(stringResource(R.string.eula_accept))
            }
        }
    }
}
