/*
 * Shows the cabinet overview screen and picks one of three views from the current overview data: a
 * centred spinner while loading, an error view whose retry and dismiss actions call back into the
 * view model, or a scrolling column with a greeting, the license card, quick actions, devices and
 * recent payments. The data and the delete-device dialog target come in as state objects that the
 * caller creates, so reading them here triggers recomposition when they change, and writing the
 * dialog target is seen by the caller. Navigation reaches this screen only as callbacks. A thin
 * progress bar sits over the top edge whenever a refresh is running, whichever view is shown.
 */
package com.talrario.android.cabinet.overview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.data.api.DeviceInfo
import com.talrario.android.ui.theme.DarkGreen

class OverviewScreenContent(
    private val viewModel: OverviewViewModel,
    private val overviewDataDelegate: State<OverviewViewModel.OverviewData>,
    private val onNavigateToPlans: () -> Unit,
    private val onNavigateToPayments: () -> Unit,
    private val onNavigateToReferral: () -> Unit,
    private val onNavigateToSettings: () -> Unit,
    private val onNavigateToSupport: () -> Unit,
    private val showDeleteDeviceDialogDelegate: MutableState<DeviceInfo?>,
) {

    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Reading through the delegate inside the composable subscribes this call to changes in
        // the overview data.
        val data by overviewDataDelegate
        // Writes go straight into the caller's MutableState. Setting a device here is how a delete
        // is requested; this class never clears the value.
        var showDeleteDeviceDialog by showDeleteDeviceDialogDelegate

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0D0D0D))
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // The order of the checks matters: loading wins over an error, so a stale error stays
            // hidden until loading finishes.
            if (data.isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = DarkGreen,
                )
            } else if (data.error != null) {
                // The non-null assertion depends on the check just above; both reads come from the
                // same snapshot of data.
                ErrorView(
                    error = data.error!!,
                    onRetry = { viewModel.loadOverview() },
                    onDismiss = { viewModel.clearError() },
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A null user name falls back to a generic word for "user", so the greeting is
                    // never left with an empty name.
                    Text(
                        text = "Привет, ${data.userName ?: "пользователь"}",
                        color = Color.White,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Управляйте подпиской и устройствами",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )

                    Spacer(modifier = Modifier.height(24.dp))
                    LicenseCard(data.license, onNavigateToPlans)
                    Spacer(modifier = Modifier.height(20.dp))
                    QuickActionsRow(
                        onNavigateToPayments = onNavigateToPayments,
                        onNavigateToReferral = onNavigateToReferral,
                        onNavigateToSettings = onNavigateToSettings,
                        onNavigateToSupport = onNavigateToSupport,
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // Deleting does not happen here. The lambda only stores the chosen device in
                    // the shared dialog state.
                    DevicesSection(
                        devices = data.devices,
                        maxDevices = data.maxDevices,
                        usedDevices = data.usedDevices,
                        onDeleteDevice = { device -> showDeleteDeviceDialog = device },
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    RecentPaymentsSection(
                        payments = data.recentPayments,
                        onViewAll = onNavigateToPayments,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
            // This check is outside the if/else chain, so the bar is drawn after the chosen view
            // and over it, even during loading or an error.
            if (data.isRefreshing) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter),
                    color = DarkGreen,
                )
            }
        }
    }
}
