package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.talrario.android.ui.component.MatryoshkaLogo
import com.talrario.android.ui.theme.AppTheme

/**
 * Greeting screen: start goes to the main screen, login to the sign-in screen.
 */
@Composable
fun WelcomeScreen(onContinue: () -> Unit, onLogin: () -> Unit) {
    val palette = AppTheme.palette
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        MatryoshkaLogo(isGreen = true, modifier = Modifier.size(120.dp))
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.welcome_title), color = palette.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.welcome_text), color = palette.textSecondary)
        Spacer(Modifier.height(32.dp))
        Button(onClick = onContinue, colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.textOnAccent)) {
            Text(stringResource(R.string.welcome_start))
        }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onLogin) { Text(stringResource(R.string.welcome_login), color = palette.textSecondary) }
    }
}
