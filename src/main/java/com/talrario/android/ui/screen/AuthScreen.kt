package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.R
import com.talrario.android.cabinet.auth.AuthPasswordIconLambda
import com.talrario.android.cabinet.auth.AuthScreenSingletons
import com.talrario.android.domain.model.AuthState
import com.talrario.android.ui.theme.AppTheme
import com.talrario.android.ui.viewmodel.AuthViewModel

/**
 * Вход в аккаунт (маршрут «plans»): почта и пароль через [AuthViewModel.login]; после входа
 * экран закрывается через [onBack].
 */
@Composable
fun AuthScreen(onBack: () -> Unit, viewModel: AuthViewModel = hiltViewModel()) {
    val state by viewModel.authState.collectAsState()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    LaunchedEffect(state) { if (state is AuthState.Authenticated) onBack() }

    Column(
        modifier = Modifier.fillMaxSize().background(AppTheme.palette.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        IconButton(onClick = onBack, content = AuthScreenSingletons.backIconLambda)
        Text(stringResource(R.string.auth_title), color = AppTheme.palette.textPrimary)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            label = { Text(stringResource(R.string.auth_email)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.auth_password)) },
            singleLine = true,
            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { passwordVisible = !passwordVisible }) { AuthPasswordIconLambda(passwordVisible)() }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        (state as? AuthState.Error)?.let { Text(it.message, color = AppTheme.palette.danger) }
        if (state is AuthState.Loading) {
            CircularProgressIndicator(color = AppTheme.palette.accent)
        } else {
            Button(
                onClick = { viewModel.login(email, password) },
                enabled = email.isNotBlank() && password.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = AppTheme.palette.accent),
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.auth_login), color = AppTheme.palette.textOnAccent) }
        }
    }
}
