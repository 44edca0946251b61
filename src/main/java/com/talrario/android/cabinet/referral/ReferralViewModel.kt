/*
 * Keeps one immutable snapshot of the referral screen in a state flow and swaps it on every
 * change, so the UI only reads state and calls actions. Loading fetches referral info and
 * statistics together and rebuilds the snapshot from both. Saving a wallet and requesting a
 * withdrawal each call the API and start a fresh load on success. Error and success texts stay in
 * the state until the UI clears them, and progress and tier color are computed on demand from the
 * last loaded info.
 */
package com.talrario.android.cabinet.referral

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.ReferralInfoData
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel для экрана партнёрской программы.
 */
@HiltViewModel
class ReferralViewModel @Inject constructor(
    private val api: TalrarioApi
) : ViewModel() {

    /**
     * Only this class writes here; outside code sees the read-only view below.
     */
    private val _state = MutableStateFlow(ReferralState())
    val state: StateFlow<ReferralState> = _state.asStateFlow()

    companion object {
        private const val TAG = "ReferralViewModel"
    }

    /**
     * isLoading covers both loading and wallet saving, while isWithdrawing is a separate flag for
     * the withdrawal request.
     */
    data class ReferralState(
        val isLoading: Boolean = false,
        val referralInfo: ReferralInfoData? = null,
        val referrals: List<com.talrario.android.data.api.ReferralItem> = emptyList(),
        val error: String? = null,
        val successMessage: String? = null,
        val isWithdrawing: Boolean = false
    )

    /**
     * Loading starts as soon as the view model is created, so the first state the UI sees may
     * already have isLoading set.
     */
    init {
        loadReferralData()
    }

    fun loadReferralData() {
        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                // Загружаем реферальную инфу + статистику параллельно
                val (infoResponse, statsResponse) = coroutineScope {
                    // Both requests run concurrently inside coroutineScope; if either throws, the
                    // other is cancelled and the exception reaches the catch below.
                    val infoRequest = async { api.getReferralInfo() }
                    val statsRequest = async { api.getReferralStats() }

                    infoRequest.await() to statsRequest.await()
                }

                // A response with success false is not treated as an error: its data becomes null
                // or an empty list and no error text is set.
                val referralInfo = if (infoResponse.success) infoResponse.data else null
                val referrals = if (statsResponse.success) statsResponse.data?.referrals ?: emptyList() else emptyList()

                // A new ReferralState is built rather than a copy, so successMessage, error and
                // isWithdrawing return to their defaults after every successful load.
                _state.value = ReferralState(
                    isLoading = false,
                    referralInfo = referralInfo,
                    referrals = referrals
                )
                Log.i(TAG, "Referral loaded: tier=${referralInfo?.tier}, invited=${referralInfo?.totalInvited}")
            } catch (e: Exception) {
                Log.e(TAG, "Error loading referral data: ${e.message}")
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка загрузки: ${e.message}"
                )
            }
        }
    }

    fun saveWallet(walletAddress: String, onSuccess: () -> Unit) {
        // Blank input is rejected before any coroutine starts, and isLoading is left unchanged.
        if (walletAddress.isBlank()) {
            _state.value = _state.value.copy(
                error = "Введите адрес кошелька"
            )
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isLoading = true, error = null)
            try {
                val response = api.saveWallet(
                    com.talrario.android.data.api.SaveWalletRequest(walletAddress)
                )

                if (response.success) {
                    // Перезагружаем данные
                    loadReferralData()
                    // loadReferralData only launches its own coroutine and returns at once, so
                    // this message and onSuccess come before the reload finishes; isLoading stays
                    // true until the reload sets its final state.
                    _state.value = _state.value.copy(
                        successMessage = "Кошелёк сохранён"
                    )
                    onSuccess()
                } else {
                    _state.value = _state.value.copy(
                        isLoading = false,
                        error = response.error ?: "Ошибка сохранения"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error saving wallet: ${e.message}")
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun requestWithdrawal() {
        val referralInfo = _state.value.referralInfo
        // Relies on canWithdraw from the last loaded info; with nothing loaded yet the request is
        // refused the same way.
        if (referralInfo == null || !referralInfo.canWithdraw) {
            _state.value = _state.value.copy(
                error = "Недостаточно средств для вывода"
            )
            return
        }

        viewModelScope.launch {
            _state.value = _state.value.copy(isWithdrawing = true, error = null)
            try {
                val response = api.requestWithdrawal()

                if (response.success) {
                    // As in saveWallet, the reload runs separately, so isWithdrawing is cleared
                    // and the message set before fresh data arrives.
                    loadReferralData()
                    _state.value = _state.value.copy(
                        isWithdrawing = false,
                        successMessage = "Запрос на вывод создан"
                    )
                } else {
                    _state.value = _state.value.copy(
                        isWithdrawing = false,
                        error = response.error ?: "Ошибка создания запроса"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error requesting withdrawal: ${e.message}")
                _state.value = _state.value.copy(
                    isWithdrawing = false,
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun getReferralLink(): String {
        // Returns an empty string until info with a refUrl has loaded.
        return _state.value.referralInfo?.refUrl ?: ""
    }

    fun calculateTierProgress(): Int {
        val referralInfo = _state.value.referralInfo ?: return 0
        val nextTier = referralInfo.nextTier ?: return 100
        if (nextTier.minLicenses > 0) {
            // For paidCount 3 and minLicenses 10 this gives 3 / 10 * 100 = 30; paidCount 12 gives
            // 120, clamped to 100.
            return ((referralInfo.paidCount.toFloat() / nextTier.minLicenses) * 100).toInt().coerceIn(0, 100)
        }
        return 100
    }

    /**
     * Matches the tier string exactly; any unknown tier gets the same gray as basic.
     */
    fun getTierColor(tier: String): androidx.compose.ui.graphics.Color {
        return when (tier) {
            "platinum" -> androidx.compose.ui.graphics.Color(0xFFE5E4E2)
            "diamond" -> androidx.compose.ui.graphics.Color(0xFFB9F2FF)
            "gold" -> androidx.compose.ui.graphics.Color(0xFFFFD700)
            "silver" -> androidx.compose.ui.graphics.Color(0xFFC0C0C0)
            "basic" -> androidx.compose.ui.graphics.Color.Gray
            else -> androidx.compose.ui.graphics.Color.Gray
        }
    }

    /**
     * Clears only the message field, leaving loaded data and flags as they are.
     */
    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    fun clearSuccess() {
        _state.value = _state.value.copy(successMessage = null)
    }
}
