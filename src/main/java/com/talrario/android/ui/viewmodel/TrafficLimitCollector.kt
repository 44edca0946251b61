package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.TrafficState

import kotlinx.coroutines.flow.FlowCollector

class TrafficLimitCollector(private val viewModel: MainViewModel) : FlowCollector<TrafficState> {
    override suspend fun emit(value: TrafficState) {
        // Shows the upgrade modal only when the limit is exceeded and the user is not premium. A
        // non-Boolean premium value fails the cast.
        if (value.isLimitExceeded && !(viewModel._isPremium.value as Boolean)) {
            viewModel._showUpgradeModal.value = true
        }
    }
}
