/*
 * Loads the plan list from the API as soon as the view model is created and publishes it, along
 * with loading and error state, as read-only StateFlows. Each load first turns loading on and
 * clears the error. It then either publishes the server's plans or, if the response is
 * unsuccessful or any exception is thrown, sets an error message and swaps in a built-in plan list
 * from string resources. Loading is switched off in all three cases. Calling retry runs the same
 * path again.
 */
package com.talrario.android.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.R
import com.talrario.android.data.api.PlanDto
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PlansViewModel @Inject constructor(
    private val api: TalrarioApi,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _plans = MutableStateFlow<List<PlanDto>>(emptyList())
    val plans: StateFlow<List<PlanDto>> = _plans.asStateFlow()

    /**
     * Starts as true so the UI shows the loading state before the coroutine launched from init has
     * run.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * A null value means no error.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadPlans()
    }

    private fun loadPlans() {
        viewModelScope.launch {
            _isLoading.value = true
            // Cleared first so that a retry doesn't keep showing the message from the previous
            // failure while the new request is in flight.
            _error.value = null
            try {
                val response = api.getPlans()
                // Both checks are needed: a response with success set but no data is treated as a
                // failure and takes the fallback path.
                if (response.success && response.data != null) {
                    _plans.value = response.data.plans
                } else {
                    // Uses the server's own error text when there is one, and the localized
                    // network_error string when it is null.
                    _error.value = response.error ?: context.getString(R.string.network_error)
                    // The fallback plans are set alongside the error, so after a failure the list
                    // holds the four built-in plans rather than staying empty.
                    _plans.value = fallbackPlans()
                }
            } catch (e: Exception) {
                Log.w("PlansViewModel", "Failed to load plans: ${e.message}")
                _error.value = context.getString(R.string.network_error)
                _plans.value = fallbackPlans()
            } finally {
                // Runs after success, after an unsuccessful response and after an exception alike,
                // so loading never stays true once a load finishes.
                _isLoading.value = false
            }
        }
    }

    /**
     * Repeats the whole load; the previously published plans stay visible until the new result
     * replaces them.
     */
    fun retry() = loadPlans()

    /**
     * trafficLimitMb of null means no traffic limit. The names and features come from string
     * resources, so they follow the device locale.
     */
    private fun fallbackPlans(): List<PlanDto> = listOf(
        PlanDto(
            id = "basic",
            name = context.getString(R.string.plan_basic),
            priceRub = 99,
            periodDays = 30,
            deviceLimit = 1,
            trafficLimitMb = 200L * 1024,
            features = listOf(
                context.getString(R.string.plan_feature_device_1),
                context.getString(R.string.plan_feature_traffic_200)
            )
        ),
        PlanDto(
            id = "standard",
            name = context.getString(R.string.plan_standard),
            priceRub = 199,
            periodDays = 30,
            deviceLimit = 3,
            trafficLimitMb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_3),
                context.getString(R.string.plan_feature_unlimited)
            )
        ),
        PlanDto(
            id = "optimal",
            name = context.getString(R.string.plan_optimal),
            priceRub = 299,
            periodDays = 30,
            deviceLimit = 5,
            trafficLimitMb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_5),
                context.getString(R.string.plan_feature_unlimited)
            )
        ),
        PlanDto(
            id = "professional",
            name = context.getString(R.string.plan_professional),
            priceRub = 499,
            periodDays = 30,
            deviceLimit = 5,
            trafficLimitMb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_5),
                context.getString(R.string.plan_feature_unlimited),
                context.getString(R.string.plan_feature_priority)
            )
        )
    )
}
