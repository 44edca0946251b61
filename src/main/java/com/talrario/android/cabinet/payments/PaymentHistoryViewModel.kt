/*
 * Backs a payment history screen by loading the payment list and the current license in parallel
 * into one state flow. Payment confirmation reports through a separate confirm flow, and a
 * successful confirmation starts a refresh-style reload. The first load starts on construction.
 * Only non-refresh loads block further loads while they run. Status helpers turn server status
 * strings into display colors and labels, and fall back to gray or to the raw string.
 */
package com.talrario.android.cabinet.payments

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.ConfirmPaymentRequest
import com.talrario.android.data.api.LicenseDetailData
import com.talrario.android.data.api.PaymentInfo
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PaymentHistoryViewModel @Inject constructor(private val api: TalrarioApi) : ViewModel() {

    companion object {
        private const val TAG = "PaymentHistoryVM"
    }

    data class PaymentHistoryState(
        val payments: List<PaymentInfo> = emptyList(),
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val error: String? = null,
        val currentLicense: LicenseDetailData? = null
    )

    private val _state = MutableStateFlow(PaymentHistoryState())
    val state: StateFlow<PaymentHistoryState> = _state.asStateFlow()

    private val _confirmState = MutableStateFlow<ConfirmState>(ConfirmState.Idle)
    val confirmState: StateFlow<ConfirmState> = _confirmState.asStateFlow()

    sealed class ConfirmState {
        object Idle : ConfirmState()
        object Loading : ConfirmState()
        data class Success(val message: String) : ConfirmState()
        data class Error(val message: String) : ConfirmState()
    }

    init {
        loadPaymentHistory()
    }

    fun loadPaymentHistory(isRefresh: Boolean = false) {
        // Only a non-refresh load sets isLoading, so this guard drops calls only while such a load
        // runs. Refresh calls never block later ones.
        if (_state.value.isLoading) return

        _state.value = _state.value.copy(
            isLoading = !isRefresh,
            isRefreshing = isRefresh,
            error = null
        )

        viewModelScope.launch {
            try {
                // coroutineScope waits for both requests. If either throws, the other is cancelled
                // and the exception reaches the catch below, so payments and license are published
                // together or not at all.
                val (paymentsResponse, licenseResponse) = coroutineScope {
                    val paymentsDeferred = async { api.getPaymentHistory() }
                    val licenseDeferred = async { api.getLicenseInfo() }
                    paymentsDeferred.await() to licenseDeferred.await()
                }

                // A response with success false gives an empty list and no error message, so the
                // screen shows no payments without saying why.
                val payments = if (paymentsResponse.success) {
                    paymentsResponse.data?.payments ?: emptyList()
                } else {
                    emptyList()
                }

                val license = if (licenseResponse.success) {
                    licenseResponse.data?.license
                } else {
                    null
                }

                // This builds a new state instead of copying the old one, so both loading flags
                // and any error are reset in one assignment.
                _state.value = PaymentHistoryState(
                    payments = payments,
                    currentLicense = license,
                    isLoading = false,
                    isRefreshing = false
                )

                Log.i(TAG, "Loaded ${payments.size} payments")
            } catch (e: Exception) {
                Log.e(TAG, "Error loading payments: ${e.message}")
                // copy keeps the payments and license already loaded, so a failed refresh leaves
                // the old list on screen with the error shown.
                _state.value = _state.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = "Ошибка загрузки: ${e.message}"
                )
            }
        }
    }

    /**
     * Each call launches its own coroutine with no guard, so repeated calls send repeated confirm
     * requests.
     */
    fun confirmPayment(paymentId: Int) {
        viewModelScope.launch {
            _confirmState.value = ConfirmState.Loading

            try {
                val response = api.confirmPayment(ConfirmPaymentRequest(paymentId))

                if (response.success) {
                    val message = response.data?.message ?: "Статус платежа обновлён"
                    // The reload that follows runs as a refresh, so it is dropped if a non-refresh
                    // load is still running at this point.
                    _confirmState.value = ConfirmState.Success(message)
                    // Refresh payment list
                    loadPaymentHistory(true)
                } else {
                    val error = response.error ?: "Ошибка подтверждения"
                    _confirmState.value = ConfirmState.Error(error)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error confirming payment: ${e.message}")
                _confirmState.value = ConfirmState.Error("Ошибка сети: ${e.message}")
            }
        }
    }

    fun clearError() {
        _state.value = _state.value.copy(error = null)
    }

    /**
     * Nothing else resets confirmState, so the UI must call this to leave Success or Error.
     */
    fun clearConfirmState() {
        _confirmState.value = ConfirmState.Idle
    }

    /**
     * Any other status, including "refunded", is shown gray.
     */
    fun getStatusColor(status: String): androidx.compose.ui.graphics.Color {
        return when (status) {
            "completed" -> androidx.compose.ui.graphics.Color(0xFF00D97E) // Green
            "pending" -> androidx.compose.ui.graphics.Color(0xFFFFA726) // Orange
            "failed" -> androidx.compose.ui.graphics.Color(0xFFFF6B6B) // Red
            else -> androidx.compose.ui.graphics.Color.Gray
        }
    }

    /**
     * Unknown statuses are shown as the raw server string.
     */
    fun getStatusText(status: String): String {
        return when (status) {
            "completed" -> "Оплачено"
            "pending" -> "Ожидает оплаты"
            "failed" -> "Ошибка"
            "refunded" -> "Возвращено"
            else -> status
        }
    }
}
