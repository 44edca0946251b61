/*
 * Holds the overview screen's state in one StateFlow and fills it from four API requests run at
 * the same time. loadOverview runs once when the view model is created and again whenever it is
 * called for a refresh. It starts the license, devices, payment history and settings requests in
 * parallel, waits for all four, and then replaces the whole state with the combined result.
 * removeDevice and clearError change the current snapshot with copy, so they keep the fields that
 * other calls set.
 */
package com.talrario.android.cabinet.overview

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.DeviceInfo
import com.talrario.android.data.api.LicenseDetailData
import com.talrario.android.data.api.PaymentInfo
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OverviewViewModel @Inject constructor(
    private val api: TalrarioApi
) : ViewModel() {

    /**
     * Immutable snapshot that the UI observes. isLoading marks a first or full load, and
     * isRefreshing marks a refresh of data already on screen.
     */
    data class OverviewData(
        val license: LicenseDetailData? = null,
        val devices: List<DeviceInfo> = emptyList(),
        val maxDevices: Int = 0,
        val usedDevices: Int = 0,
        val recentPayments: List<PaymentInfo> = emptyList(),
        val userName: String? = null,
        val isLoading: Boolean = false,
        val error: String? = null,
        val isRefreshing: Boolean = false
    )

    private val _overviewData = MutableStateFlow(OverviewData())
    val overviewData: StateFlow<OverviewData> = _overviewData.asStateFlow()

    companion object {
        private const val TAG = "OverviewViewModel"
        private const val PAYMENTS_PREVIEW_COUNT = 5
    }

    init {
        loadOverview()
    }

    fun loadOverview(isRefresh: Boolean = false) {
        // Only a load already in progress with isLoading set stops a new call. A refresh sets
        // isLoading to false, so it does not block later calls.
        if (_overviewData.value.isLoading) return

        // With isRefresh true the result is isLoading false and isRefreshing true. Any earlier
        // error is cleared before the requests start.
        _overviewData.value = _overviewData.value.copy(
            isLoading = !isRefresh,
            error = null,
            isRefreshing = isRefresh
        )

        viewModelScope.launch {
            try {
                // Load data in parallel using async
                val licenseDeferred = async {
                    // Each request catches its own exception and returns null. A failing call
                    // therefore does not stop the others, and the screen shows whatever did load.
                    try {
                        api.getLicenseInfo()
                    } catch (e: Exception) {
                        Log.w(TAG, "getLicenseInfo failed: ${e.message}")
                        null
                    }
                }

                val devicesDeferred = async {
                    try {
                        api.getDevices()
                    } catch (e: Exception) {
                        Log.w(TAG, "getDevices failed: ${e.message}")
                        null
                    }
                }

                val paymentHistoryDeferred = async {
                    try {
                        api.getPaymentHistory()
                    } catch (e: Exception) {
                        Log.w(TAG, "getPaymentHistory failed: ${e.message}")
                        null
                    }
                }

                val settingsDeferred = async {
                    try {
                        api.getSettings()
                    } catch (e: Exception) {
                        Log.w(TAG, "getSettings failed: ${e.message}")
                        null
                    }
                }

                // Await all results
                val licenseResponse = licenseDeferred.await()
                // All four requests are started before the first await, so they run concurrently
                // instead of one after another.
                val devicesResponse = devicesDeferred.await()
                val paymentsResponse = paymentHistoryDeferred.await()
                val settingsResponse = settingsDeferred.await()

                // Process license
                val license = if (licenseResponse?.success == true) {
                    // The license is used only when the response reports success. A null response
                    // or an unsuccessful one leaves it null.
                    licenseResponse.data?.license
                } else {
                    null
                }

                // Process devices
                val devices = if (devicesResponse?.success == true) {
                    devicesResponse.data?.devices ?: emptyList()
                } else {
                    emptyList()
                }
                // The counts are read without checking success, so an unsuccessful response that
                // still carries data supplies them. A null response gives 0.
                val maxDevices = devicesResponse?.data?.maxDevices ?: 0
                val usedDevices = devicesResponse?.data?.usedDevices ?: 0

                // Process payments (last 5)
                val allPayments = if (paymentsResponse?.success == true) {
                    paymentsResponse.data?.payments ?: emptyList()
                } else {
                    emptyList()
                }
                // Keeps the first five payments in the order the API returned them. A list of
                // three is kept whole.
                val recentPayments = allPayments.take(PAYMENTS_PREVIEW_COUNT)

                // Process user name
                val userName = settingsResponse?.data?.name

                // Builds a new snapshot instead of copying the old one, so every field comes from
                // this load.
                _overviewData.value = OverviewData(
                    license = license,
                    devices = devices,
                    maxDevices = maxDevices,
                    usedDevices = usedDevices,
                    recentPayments = recentPayments,
                    userName = userName,
                    isLoading = false,
                    isRefreshing = false,
                    error = null
                )

                Log.i(TAG, "Overview loaded: license=${license != null}, devices=${devices.size}")

            } catch (e: Exception) {
                // Reached only by exceptions raised outside the per-request catches. The previous
                // data stays, and only the flags and the error change.
                Log.e(TAG, "Error loading overview: ${e.message}")
                _overviewData.value = _overviewData.value.copy(
                    isLoading = false,
                    isRefreshing = false,
                    error = "Ошибка загрузки: ${e.message}"
                )
            }
        }
    }

    fun removeDevice(deviceId: Int) {
        viewModelScope.launch {
            try {
                val response = api.removeDevice(deviceId)
                if (response.success) {
                    // Remove from local list
                    val updatedDevices = _overviewData.value.devices.filter { it.id != deviceId }
                    _overviewData.value = _overviewData.value.copy(
                        devices = updatedDevices,
                        usedDevices = updatedDevices.size
                    )
                    Log.i(TAG, "Device $deviceId removed successfully")
                } else {
                    // On failure the device list stays unchanged. The server's error text is
                    // shown, or the fallback message when the server sends none.
                    _overviewData.value = _overviewData.value.copy(
                        error = response.error ?: "Ошибка удаления устройства"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error removing device: ${e.message}")
                _overviewData.value = _overviewData.value.copy(
                    error = "Ошибка сети: ${e.message}"
                )
            }
        }
    }

    fun clearError() {
        _overviewData.value = _overviewData.value.copy(
            error = null
        )
    }

    fun hasLicense(): Boolean = _overviewData.value.license != null

    fun isExpired(): Boolean {
        val license = _overviewData.value.license
        // True only when the status is exactly "expired". With no license loaded the comparison is
        // false.
        return license?.status == "expired"
    }
}
