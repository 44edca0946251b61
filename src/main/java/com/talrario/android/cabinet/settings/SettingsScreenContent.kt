/*
 * Draws the body of the settings screen inside the padding a Scaffold gives it. It reads
 * everything from the SettingsViewModel state holder and sends user actions back to the view model
 * or to three dialog flags. Calling an instance draws one of two things: a centered spinner, or a
 * scrollable column with avatar, profile, notification and action sections. A thin bar also sits
 * across the top while saving. The caller owns the dialog flags, and this class only ever sets
 * them to true.
 */
package com.talrario.android.cabinet.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talrario.android.ui.theme.DarkGreen

/** Содержимое экрана настроек внутри Scaffold */
internal class SettingsScreenContent(
    private val state: androidx.compose.runtime.State<com.talrario.android.cabinet.settings.SettingsViewModel.SettingsState>,
    private val model: com.talrario.android.cabinet.settings.SettingsViewModel,
    private val showPasswordDialog: MutableState<Boolean>,
    private val showDeactivateDialog: MutableState<Boolean>,
    private val showLogoutDialog: MutableState<Boolean>
) {
    /**
     * The invoke operator lets an instance be called like a composable function, as
     * content(paddingValues). Each read of state.value subscribes this scope, so any state change
     * recomposes it.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The background comes before the padding in the modifier chain, so the dark color also
        // fills the area under the Scaffold bars while the content stays inside them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0D0D0D))
                .padding(paddingValues)
        ) {
            // The spinner appears only while nothing has loaded yet. Once settings is non-null, a
            // reload with isLoading true keeps the form visible. If loading ends with settings
            // still null, the form is shown with empty strings.
            if (state.value.isLoading && state.value.settings == null) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = DarkGreen
                )
            } else {
                // The padding is applied after verticalScroll, so it belongs to the scrolled
                // content and moves with it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    // ── Аватар ────────────────────────────────────────────────
                    AvatarSection(
                        avatars        = state.value.avatars,
                        currentAvatar  = state.value.currentAvatar,
                        onSelectAvatar = remember(model) { { name -> model.selectAvatar(name) } },
                        isSaving       = state.value.isSaving
                    )

                    // Sections are separated by a fixed 24dp gap. The bottom of the column gets
                    // 32dp instead.
                    Spacer(Modifier.height(24.dp))

                    // ── Профиль (форма) ───────────────────────────────────────
                    ProfileSection(
                        name     = state.value.settings?.name ?: "",
                        email    = state.value.settings?.email ?: "",
                        phone    = state.value.settings?.phone ?: "",
                        telegram = state.value.settings?.telegram ?: "",
                        onUpdate = remember(model) {
                            { name, phone, telegram -> model.updateProfile(name, phone, telegram) }
                        },
                        isSaving = state.value.isSaving
                    )

                    Spacer(Modifier.height(24.dp))

                    // ── Уведомления ───────────────────────────────────────────
                    val notifications = state.value.settings?.notifications
                    // A missing notifications object or field counts as on for email and push
                    // (null != false is true) and off for telegram. Each callback sends only its
                    // own flag and passes null for the other two. The callbacks are remembered
                    // with model as the key, so they stay the same instances until the view model
                    // changes.
                    NotificationsSection(
                        email         = notifications?.email != false,
                        push          = notifications?.push != false,
                        telegram      = notifications?.telegram == true,
                        onEmailChange = remember(model) {
                            { enabled: Boolean ->
                                model.updateNotifications(enabled, null, null)
                            }
                        },
                        onPushChange = remember(model) {
                            { enabled: Boolean ->
                                model.updateNotifications(null, enabled, null)
                            }
                        },
                        onTelegramChange = remember(model) {
                            { enabled: Boolean ->
                                model.updateNotifications(null, null, enabled)
                            }
                        }
                    )

                    // The action buttons below only raise the dialog flags. Showing and closing
                    // the dialogs is left to whoever reads those flags.
                    Spacer(Modifier.height(24.dp))

                    // ── Действия ──────────────────────────────────────────────
                    ActionsSection(
                        onChangePassword = remember { { showPasswordDialog.value = true } },
                        onDeactivate     = remember { { showDeactivateDialog.value = true } },
                        onLogout         = remember { { showLogoutDialog.value = true } }
                    )

                    // The extra space at the end keeps the last button away from the bottom edge
                    // when the column is scrolled all the way down.
                    Spacer(Modifier.height(32.dp))
                }
            }

            /** Индикатор сохранения вверху экрана */
            if (state.value.isSaving) {
                // It is drawn last in the Box, so it overlays the top of whatever is underneath,
                // the spinner included. No progress value is given, so it animates indefinitely
                // until isSaving turns false.
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    color = DarkGreen
                )
            }
        }
    }
}
