/*
 * Backs a settings screen. It loads profile settings and the avatar list from TalrarioApi and
 * applies profile, password, notification, avatar and license changes, then clears local
 * credentials on logout. Every action writes a new immutable SettingsState into one
 * MutableStateFlow, which the UI reads through the read-only state. Network work runs in
 * viewModelScope coroutines. Each coroutine sets isLoading or isSaving first and clears or sets it
 * again when the call returns. Failures become an error string in the state rather than exceptions
 * thrown to the caller.
 */
package com.talrario.android.cabinet.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.AvatarInfo
import com.talrario.android.data.api.ChangePasswordRequest
import com.talrario.android.data.api.NotificationSettings
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.SelectAvatarRequest
import com.talrario.android.data.api.SettingsData
import com.talrario.android.data.api.UpdateNotificationsRequest
import com.talrario.android.data.api.UpdateProfileRequest
import com.talrario.android.data.local.TokenStore
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    private val api: TalrarioApi,
    private val tokenStore: TokenStore,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * TAG only labels the android.util.Log lines written by this class.
     */
    companion object {
        private const val TAG = "SettingsViewModel"
    }

    /**
     * Holds the whole screen state. isLoading is set by loads and isSaving by write actions. error
     * and successMessage are one-shot messages that the UI dismisses through clearError and
     * clearSuccess.
     */
    data class SettingsState(
        val isLoading: Boolean = false,
        val isSaving: Boolean = false,
        val settings: SettingsData? = null,
        val avatars: List<AvatarInfo> = emptyList(),
        val currentAvatar: String? = null,
        val error: String? = null,
        val successMessage: String? = null
    )

    /**
     * Only this class writes the mutable flow. Writes use _state.value.copy, so each one keeps the
     * fields it does not name.
     */
    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    /**
     * The first fetch starts as soon as the ViewModel is created, so the UI gets data without
     * calling loadSettings itself.
     */
    init {
        loadSettings()
    }

    /**
     * Load settings and avatars from API in parallel.
     */
    fun loadSettings() {
        // The coroutine is cancelled when the ViewModel is cleared. loadSettings itself returns at
        // once, before any data arrives.
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)

            try {
                // Load settings and avatars in parallel
                val (settingsResponse, avatarsResponse) = coroutineScope {
                    // The getSettings and getAvatars calls run inside a coroutineScope, so this
                    // block does not finish until both are done.
                    val settingsDeferred = async { api.getSettings() }
                    val avatarsDeferred = async { api.getAvatars() }

                    val settingsResult = settingsDeferred.await()
                    // Both requests were started before either await, so they run concurrently; if
                    // either throws, the other is cancelled and the whole load lands in the catch.
                    val avatarsResult = avatarsDeferred.await()
                    // The two results come back as a Pair and are destructured into
                    // settingsResponse and avatarsResponse.
                    settingsResult to avatarsResult
                }

                // A response with success = false gives null settings or an empty avatar list
                // here, without setting error. A failed response therefore looks the same as an
                // empty account.
                val settings = if (settingsResponse.success) settingsResponse.data else null
                val avatars = if (avatarsResponse.success) avatarsResponse.data?.avatars ?: emptyList() else emptyList()
                val currentAvatar = if (avatarsResponse.success) avatarsResponse.data?.current else null

                // A fresh SettingsState is built rather than a copy. Whenever a load completes,
                // isSaving, error and successMessage return to their defaults.
                _state.value = SettingsState(
                    isLoading = false,
                    settings = settings,
                    avatars = avatars,
                    currentAvatar = currentAvatar
                )

                android.util.Log.i(TAG, "Settings loaded: name=${settings?.name}, avatars=${avatars.size}")

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error loading settings: ${e.message}")
                // Only thrown exceptions reach this branch, such as network failures or the
                // cancellation of the paired request. The earlier settings and avatars stay in
                // place.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка загрузки: ${e.message}"
                )
            }
        }
    }

    /**
     * Update profile information.
     */
    fun updateProfile(name: String?, phone: String?, telegram: String?) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, error = null, successMessage = null)

            try {
                // Blank input becomes null, so a field of only spaces is sent as null and not as
                // an empty string. For example, telegram = "  " gives telegramUsername = null.
                val request = UpdateProfileRequest(
                    name = name?.takeIf { it.isNotBlank() },
                    phone = phone?.takeIf { it.isNotBlank() },
                    telegramUsername = telegram?.takeIf { it.isNotBlank() }
                )

                val response = api.updateProfile(request)

                // loadSettings launches its own coroutine and returns at once. The copy below
                // therefore runs before the reload finishes, and the reload's later assignment
                // replaces the whole state.
                if (response.success) {
                    // Reload settings to get updated data
                    loadSettings()
                    _state.value = _state.value.copy(
                        isSaving = false,
                        successMessage = "Профиль обновлён"
                    )
                } else {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        error = response.error ?: "Ошибка обновления профиля"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error updating profile: ${e.message}")
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Change password.
     */
    fun changePassword(currentPassword: String, newPassword: String, confirmPassword: String) {
        // The checks run synchronously, before any coroutine starts, and isSaving is never set.
        // The mismatch check comes first, so "abc" / "abd" reports the mismatch and not the
        // length.
        if (newPassword != confirmPassword) {
            _state.value = _state.value.copy(error = "Пароли не совпадают")
            return
        }

        // The minimum length is counted in UTF-16 chars. A 7-char password such as "abc1234" is
        // rejected, while "abcd1234" passes.
        if (newPassword.length < 8) {
            _state.value = _state.value.copy(error = "Новый пароль минимум 8 символов")
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, error = null, successMessage = null)

            try {
                // The confirmation is sent to the server too, even though it already equals
                // newPassword at this point.
                val request = ChangePasswordRequest(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                    newPasswordConfirmation = confirmPassword
                )

                val response = api.changePassword(request)

                if (response.success) {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        successMessage = "Пароль изменён"
                    )
                } else {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        error = response.error ?: "Ошибка смены пароля"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error changing password: ${e.message}")
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Update notification settings.
     */
    fun updateNotifications(email: Boolean?, push: Boolean?, telegram: Boolean?) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, error = null)

            try {
                // A null flag is passed through unchanged in the request, and the local merge
                // below treats it as "keep the current value".
                val request = UpdateNotificationsRequest(
                    emailNotifications = email,
                    pushNotifications = push,
                    telegramNotifications = telegram
                )

                val response = api.updateNotifications(request)

                if (response.success) {
                    // Update local state
                    val currentSettings = _state.value.settings
                    // The local merge needs loaded settings. The state is not reloaded from the
                    // server after a save.
                    if (currentSettings != null) {
                        // Each null argument keeps the stored flag. For example, stored (true,
                        // true, false) with email = false and push = telegram = null becomes
                        // (false, true, false). If no notifications object exists yet, the missing
                        // values default to email true, push true and telegram false.
                        val updatedNotifications = currentSettings.notifications?.copy(
                            email = email ?: currentSettings.notifications.email,
                            push = push ?: currentSettings.notifications.push,
                            telegram = telegram ?: currentSettings.notifications.telegram
                        ) ?: NotificationSettings(
                            email = email ?: true,
                            push = push ?: true,
                            telegram = telegram ?: false
                        )

                        _state.value = _state.value.copy(
                            isSaving = false,
                            settings = currentSettings.copy(notifications = updatedNotifications),
                            successMessage = "Настройки уведомлений сохранены"
                        )
                    }
                } else {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        error = response.error ?: "Ошибка сохранения"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error updating notifications: ${e.message}")
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Select avatar.
     */
    fun selectAvatar(avatarName: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, error = null)

            try {
                val request = SelectAvatarRequest(avatarName)
                val response = api.selectAvatar(request)

                // currentAvatar is set to the requested name without refetching the avatar list,
                // so the list's own state is left as it was.
                if (response.success) {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        currentAvatar = avatarName,
                        successMessage = "Аватар обновлён"
                    )
                } else {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        error = response.error ?: "Ошибка выбора аватара"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error selecting avatar: ${e.message}")
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Deactivate license.
     */
    fun deactivateLicense(onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(isSaving = true, error = null)

            try {
                val response = api.deactivateLicense()

                if (response.success) {
                    // The success message is written to the state before the callback, so any
                    // collector sees it first.
                    _state.value = _state.value.copy(
                        isSaving = false,
                        successMessage = "Лицензия деактивирована"
                    )
                    // onSuccess runs inside the viewModelScope coroutine, on the main dispatcher
                    // that scope uses. It is not called on failure or on an exception.
                    onSuccess()
                } else {
                    _state.value = _state.value.copy(
                        isSaving = false,
                        error = response.error ?: "Ошибка деактивации"
                    )
                }

            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error deactivating license: ${e.message}")
                _state.value = _state.value.copy(
                    isSaving = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    /**
     * Logout and clear tokens.
     */
    fun logout() {
        // Logout is fully local and synchronous. No API call is made, and the token store is
        // cleared before the cached preferences.
        tokenStore.clear()
        // Only these three cached keys are removed from the "app_settings" preferences. apply
        // writes them to disk asynchronously, but later reads through the same SharedPreferences
        // object already see the removal.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit()
            .remove("is_premium")
            .remove("cached_plan_name")
            .remove("selected_server")
            .apply()
        // The state returns to all defaults, with no settings, avatars or messages. Because this
        // assignment is synchronous, a load still in flight can finish afterwards and overwrite
        // it.
        _state.value = SettingsState()
    }

    /**
     * Called by the UI once an error has been shown, so the same message does not appear again.
     * clearSuccess below does the same for successMessage.
     */
    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearSuccess() {
        _state.value = _state.value.copy(successMessage = null)
    }
}
