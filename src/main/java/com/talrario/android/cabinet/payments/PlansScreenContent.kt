/*
 * Draws the subscription plan screen from the view model's plan state and sends every user choice
 * back to the view model. The loading and error states show a spinner or a retry view, and the
 * success state shows a scrolling list of plans, duration choices, price details and payment
 * options. Promo input and the payment web view use MutableState flags that are passed in, so the
 * caller keeps them across recompositions. The payment web view sits on top of whichever state is
 * showing and appears only when its flag is true and a URL is set.
 */
package com.talrario.android.cabinet.payments

import android.content.Context
import android.provider.Settings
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.data.api.PlanDto
import com.talrario.android.ui.theme.DarkGreen

/**
 * Holds no state of its own. Every value that changes lives in the State and MutableState objects
 * passed to the constructor, so an instance can be rebuilt without losing promo text or web view
 * visibility. The view model is the only thing that changes plan, duration, promo and payment
 * data.
 */
private class PlansScreenContent(
    private val viewModel: PlansViewModel,
    private val onPaymentSuccess: () -> Unit,
    private val plansState: State<PlansViewModel.PlansState>,
    private val context: Context,
    private val showPromoInput: MutableState<Boolean>,
    private val promoCode: MutableState<String>,
    private val promoState: State<PlansViewModel.PromoState>,
    private val showPaymentWebView: MutableState<Boolean>,
    private val paymentUrl: MutableState<String>,
) {
    /**
     * Takes the padding from an enclosing scaffold so the content stays clear of its bars. Reading
     * each State's value here makes Compose redraw this content when that value changes.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The payment web view is the last child of this Box, so it is drawn above the plan
        // content instead of replacing it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0D0D0D))
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) {
            // Exactly one of the three plan states is shown at a time. A state that matches none
            // of these branches shows nothing here, but the web view overlay can still appear.
            when (val state = plansState.value) {
                is PlansViewModel.PlansState.Loading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = DarkGreen,
                    )
                }

                is PlansViewModel.PlansState.Error -> {
                    // Retry only calls loadPlans. The screen stays on the error view until the
                    // view model publishes a new state.
                    ErrorView(
                        message = state.message,
                        onRetry = { viewModel.loadPlans() },
                    )
                }

                is PlansViewModel.PlansState.Success -> {
                    // Padding comes after verticalScroll, so the 16.dp inset scrolls with the
                    // content and is not a fixed frame around it.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0430\u0440\u0438\u0444",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        Text(
                            text = "\u0411\u0435\u0437\u043b\u0438\u043c\u0438\u0442\u043d\u044b\u0439 \u0442\u0440\u0430\u0444\u0438\u043a, \u0432\u0441\u0435 \u0441\u0435\u0440\u0432\u0435\u0440\u044b, \u0432\u0441\u0435 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b\u044b",
                            color = Color.Gray,
                            fontSize = 14.sp,
                        )

                        Spacer(modifier = Modifier.height(16.dp))

                        // A plan is marked selected when its id matches selectedPlan's id. If
                        // selectedPlan is null, no card is highlighted. If two plans share an id,
                        // both are highlighted.
                        state.plans.forEach { plan: PlanDto ->
                            PlanCard(
                                plan = plan,
                                isSelected = state.selectedPlan?.id == plan.id,
                                onClick = { viewModel.selectPlan(plan) },
                            )
                            // Each card, including the last one, is followed by this gap, so the
                            // last gap adds to the 24.dp spacer below it.
                            Spacer(modifier = Modifier.height(12.dp))
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        Text(
                            text = "\u041f\u0435\u0440\u0438\u043e\u0434 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0438",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Medium,
                        )

                        Spacer(modifier = Modifier.height(12.dp))

                        // The discount lambda is passed in unevaluated, so DurationSelector can
                        // ask for the percentage of each option it shows.
                        DurationSelector(
                            selected = state.selectedDuration,
                            available = state.availableDurations,
                            getDiscount = { duration -> viewModel.getDiscountPercent(duration) },
                            onSelect = { duration -> viewModel.selectDuration(duration) },
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        // Read once into a local so the null check lets the lines below use it as
                        // non-null.
                        val calculatedPrice = state.calculatedPrice
                        // Price details and payment options stay hidden until the view model has
                        // worked out a price. Without one, the user can't start a payment from
                        // this screen.
                        if (calculatedPrice != null) {
                            // The discount is looked up from the price's durationMonths, not from
                            // selectedDuration, so the percentage matches the months in this
                            // price.
                            PriceSummary(
                                monthlyPrice = calculatedPrice.monthlyPrice,
                                totalPrice = calculatedPrice.totalPrice,
                                months = calculatedPrice.durationMonths,
                                discountPercent = viewModel.getDiscountPercent(
                                    calculatedPrice.durationMonths
                                ),
                            )

                            Spacer(modifier = Modifier.height(24.dp))

                            Text(
                                text = "\u0421\u043f\u043e\u0441\u043e\u0431 \u043e\u043f\u043b\u0430\u0442\u044b",
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Medium,
                            )

                            Spacer(modifier = Modifier.height(12.dp))

                            // Each payment card passes a fixed method key to createPayment. This
                            // screen does not open the web view on a tap; the overlay appears only
                            // through the showPaymentWebView and paymentUrl states.
                            PaymentMethodCard(
                                title = "YooMoney / \u0411\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u0430\u044f \u043a\u0430\u0440\u0442\u0430",
                                subtitle = "\u0411\u044b\u0441\u0442\u0440\u0430\u044f \u043e\u043f\u043b\u0430\u0442\u0430 \u0447\u0435\u0440\u0435\u0437 \u042eKassa",
                                icon = "\ud83d\udcb3",
                                onClick = { viewModel.createPayment("yoomoney") },
                            )

                            Spacer(modifier = Modifier.height(8.dp))

                            PaymentMethodCard(
                                title = "\u041a\u0440\u0438\u043f\u0442\u043e\u0432\u0430\u043b\u044e\u0442\u0430",
                                subtitle = "TON, BTC, ETH \u2014 \u0430\u043d\u043e\u043d\u0438\u043c\u043d\u043e",
                                icon = "\u20bf",
                                onClick = { viewModel.createPayment("crypto") },
                            )
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // The promo field replaces the button while the flag is true. Closing it
                        // resets the flag and asks the view model to clear the promo result, so a
                        // reopened field does not show the previous outcome.
                        if (showPromoInput.value) {
                            // Input is uppercased and cut to 16 characters on every change. For
                            // example, typing "spring2024bonus-extra" stores "SPRING2024BONUS-".
                            // On apply, the device id is read at the time of the tap, and an empty
                            // string is sent if neither the stored value nor the system value is
                            // present.
                            PromoCodeInput(
                                value = promoCode.value,
                                onValueChange = { value ->
                                    promoCode.value = value.uppercase().take(16)
                                },
                                onApply = {
                                    // Stored device id, falling back to ANDROID_ID
                                    val deviceId = context.getSharedPreferences("device", 0)
                                        .getString(
                                            "device_id",
                                            Settings.Secure.getString(context.contentResolver, "android_id"),
                                        ) ?: ""
                                    viewModel.redeemPromo(promoCode.value, deviceId)
                                },
                                state = promoState.value,
                                onDismiss = {
                                    showPromoInput.value = false
                                    viewModel.clearPromoState()
                                },
                            )
                        } else {
                            // This only shows the input. Nothing is sent to the view model until
                            // apply is tapped.
                            TextButton(
                                onClick = { showPromoInput.value = true },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(
                                    text = "\u0415\u0441\u0442\u044c \u043f\u0440\u043e\u043c\u043e\u043a\u043e\u0434?",
                                    color = DarkGreen,
                                )
                            }
                        }

                        // Extra space at the end so the last control is not flush with the bottom
                        // edge when scrolled fully down.
                        Spacer(modifier = Modifier.height(32.dp))
                    }
                }
            }

            // Both checks are needed: an empty URL keeps the web view closed even when the flag is
            // set. On success, the web view is hidden and payment state is cleared before
            // onPaymentSuccess runs. Cancel does the same but does not call that callback.
            if (showPaymentWebView.value && paymentUrl.value.isNotEmpty()) {
                PaymentWebView(
                    url = paymentUrl.value,
                    onSuccess = {
                        showPaymentWebView.value = false
                        viewModel.clearPaymentState()
                        onPaymentSuccess()
                    },
                    onCancel = {
                        showPaymentWebView.value = false
                        viewModel.clearPaymentState()
                    },
                )
            }

        }
    }

}
