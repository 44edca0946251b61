/*
 * Drives a plan-purchase screen: it loads plans from the API, tracks the chosen plan and duration,
 * prices them locally, creates payments and redeems promo codes. Three separate StateFlows report
 * plan-list, payment and promo progress. Each network call runs in viewModelScope and turns a
 * success with data, an error body or an exception into a state. selectPlan, selectDuration and
 * createPayment act only while plansState is Success, so loadPlans, started from init, has to
 * succeed first. Each selection recalculates the price, and createPayment sends that stored total
 * as the amount.
 */
package com.talrario.android.cabinet.payments

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.data.api.CreatePaymentRequest
import com.talrario.android.data.api.PlanDto
import com.talrario.android.data.api.PromoRedeemRequest
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel для экрана тарифов.
 * Локальный расчёт цены: месяц 1x, скидки 10/17/25/33%.
 */
@HiltViewModel
class PlansViewModel @Inject constructor(
    private val api: TalrarioApi
) : ViewModel() {

    companion object {
        private const val TAG = "PlansViewModel"
        /**
         * redeemPromo rejects any code of another length without calling the API.
         */
        private const val PROMO_CODE_LENGTH = 16
    }

    /**
     * Starts as Loading because init calls loadPlans straight away.
     */
    private val _plansState = MutableStateFlow<PlansState>(PlansState.Loading)
    val plansState: StateFlow<PlansState> = _plansState.asStateFlow()

    private val _paymentState = MutableStateFlow<PaymentState>(PaymentState.Idle)
    val paymentState: StateFlow<PaymentState> = _paymentState.asStateFlow()

    private val _promoState = MutableStateFlow<PromoState>(PromoState.Idle)
    val promoState: StateFlow<PromoState> = _promoState.asStateFlow()

    // Множитель полной цены для длительностей 1, 3, 6, 12, 24 мес
    private val durationMultipliers = mapOf(
        1 to 1.0,
        3 to 2.7,
        6 to 5.0,
        12 to 9.0,
        24 to 16.0
    )

    /**
     * Every entry here has a matching key in durationMultipliers, so offered durations never hit
     * the 1.0 fallback in calculatePrice.
     */
    private val availableDurations = listOf(1, 3, 6, 12, 24)

    init {
        loadPlans()
    }

    fun loadPlans() {
        viewModelScope.launch {
            try {
                // A reload also resets the selection to the first plan and one month, because
                // Success is rebuilt from scratch below.
                _plansState.value = PlansState.Loading

                val response = api.getPlans()

                // Success needs both the flag and non-null data; otherwise the server's error text
                // is shown, or a fallback message.
                if (response.success && response.data != null) {
                    val plans = response.data.plans
                    // An empty plan list gives a null selected plan and a null price, which later
                    // makes selectDuration and createPayment return without doing anything.
                    val defaultPlan = plans.firstOrNull()
                    val initialPrice = calculatePrice(defaultPlan, 1)
                    _plansState.value = PlansState.Success(
                        plans = plans,
                        selectedPlan = defaultPlan,
                        selectedDuration = 1,
                        calculatedPrice = initialPrice,
                        availableDurations = availableDurations
                    )
                    Log.i(TAG, "Loaded ${plans.size} plans")
                } else {
                    _plansState.value = PlansState.Error(
                        response.error ?: "Ошибка загрузки тарифов"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error loading plans: ${e.message}")
                _plansState.value = PlansState.Error("Ошибка сети: ${e.message}")
            }
        }
    }

    /**
     * Keeps the current duration and reprices for the new plan; it is ignored in Loading or Error.
     */
    fun selectPlan(plan: PlanDto) {
        val currentState = _plansState.value
        if (currentState is PlansState.Success) {
            val duration = currentState.selectedDuration
            _plansState.value = currentState.copy(
                selectedPlan = plan,
                calculatedPrice = calculatePrice(plan, duration)
            )
        }
    }

    fun selectDuration(months: Int) {
        val currentState = _plansState.value
        if (currentState is PlansState.Success) {
            // With no selected plan, which happens when the list was empty, the duration change is
            // dropped.
            val plan = currentState.selectedPlan ?: return
            _plansState.value = currentState.copy(
                selectedDuration = months,
                calculatedPrice = calculatePrice(plan, months)
            )
        }
    }

    /**
     * Worked example: priceRub 300 for 12 months gives 300 × 9.0 = 2700.0 total and 225.0 per
     * month. For 3 months it gives 810.0 total and 270.0 per month. A duration missing from the
     * map, such as 2, uses 1.0.
     */
    private fun calculatePrice(plan: PlanDto?, months: Int): PlanWithCalculatedPrice? {
        if (plan == null) return null
        val basePrice = plan.priceRub
        val multiplier = durationMultipliers[months] ?: 1.0
        // The multiplier already covers the whole period, discount included
        val totalPrice = (basePrice * multiplier).coerceAtLeast(1.0)
        // The monthly figure comes from the unrounded total, and the two values are rounded
        // separately.
        val monthlyEquivalent = totalPrice / months
        // Scaling by 100 and calling rint rounds to two decimals, with exact ties going to the
        // even neighbour.
        val roundedTotal = Math.rint(totalPrice * 100.0) / 100.0
        val roundedMonthly = Math.rint(monthlyEquivalent * 100.0) / 100.0

        return PlanWithCalculatedPrice(
            plan = plan,
            durationMonths = months,
            totalPrice = roundedTotal,
            monthlyPrice = roundedMonthly
        )
    }

    /**
     * The amount is never recalculated here; it is the stored calculatedPrice for the current plan
     * and duration.
     */
    fun createPayment(paymentMethod: String = "yoomoney") {
        val currentState = _plansState.value
        if (currentState !is PlansState.Success) return

        val plan = currentState.selectedPlan ?: return
        val calculated = currentState.calculatedPrice ?: return

        viewModelScope.launch {
            try {
                _paymentState.value = PaymentState.Creating

                val request = CreatePaymentRequest(
                    planId = plan.id,
                    amount = calculated.totalPrice,
                    durationMonths = calculated.durationMonths,
                    paymentMethod = paymentMethod
                )

                val response = api.createPayment(request)

                if (response.success && response.data != null) {
                    // Ready holds the URL and id from the server; it stays until clearPaymentState
                    // is called.
                    _paymentState.value = PaymentState.Ready(response.data.paymentUrl, response.data.paymentId)
                    Log.i(TAG, "Payment created: ${response.data.paymentId}")
                } else {
                    _paymentState.value = PaymentState.Error(
                        response.error ?: "Ошибка создания платежа"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error creating payment: ${e.message}")
                _paymentState.value = PaymentState.Error("Ошибка сети: ${e.message}")
            }
        }
    }

    fun redeemPromo(code: String, deviceId: String) {
        // The length check runs first, and both checks set the error state synchronously without a
        // network call.
        if (code.length != PROMO_CODE_LENGTH) {
            _promoState.value = PromoState.Error("Промо-код должен быть $PROMO_CODE_LENGTH символов")
            return
        }

        // Letters are accepted in either case, and the request below uppercases them, so lower-
        // and upper-case input send the same code.
        if (!code.matches(Regex("^[A-Z0-9]+$", RegexOption.IGNORE_CASE))) {
            _promoState.value = PromoState.Error("Промо-код содержит недопустимые символы")
            return
        }

        viewModelScope.launch {
            try {
                _promoState.value = PromoState.Checking

                val request = PromoRedeemRequest(
                    code = code.uppercase(),
                    deviceId = deviceId
                )

                val response = api.redeemPromo(request)

                if (response.success && response.data != null) {
                    _promoState.value = PromoState.Success(
                        message = response.data.message,
                        planCode = response.data.planCode,
                        durationDays = response.data.durationDays
                    )
                    Log.i(TAG, "Promo redeemed: ${response.data.plan}")
                } else {
                    _promoState.value = PromoState.Error(
                        response.error ?: "Неверный промо-код"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error redeeming promo: ${e.message}")
                _promoState.value = PromoState.Error("Ошибка сети: ${e.message}")
            }
        }
    }

    /**
     * These are the only calls that return the payment and promo flows to Idle after Ready,
     * Success or Error.
     */
    fun clearPaymentState() { _paymentState.value = PaymentState.Idle }
    fun clearPromoState() { _promoState.value = PromoState.Idle }

    // Скидка в процентах (локально)
    fun getDiscountPercent(months: Int): Int {
        // These figures match the multipliers: 2.7/3 = 90% (10% off), 5.0/6 ≈ 83% (17%), 9.0/12 =
        // 75% (25%), 16.0/24 ≈ 67% (33%). Changing one table without the other makes them
        // disagree.
        return when (months) {
            3 -> 10
            6 -> 17
            12 -> 25
            24 -> 33
            else -> 0
        }
    }

    sealed class PlansState {
        object Loading : PlansState()
        /**
         * selectedPlan and calculatedPrice are null only when the loaded list is empty.
         * availableDurations is always the fixed list from the class.
         */
        data class Success(
            val plans: List<PlanDto>,
            val selectedPlan: PlanDto?,
            val selectedDuration: Int,
            val calculatedPrice: PlanWithCalculatedPrice?,
            val availableDurations: List<Int>
        ) : PlansState()
        data class Error(val message: String) : PlansState()
    }

    /**
     * totalPrice and monthlyPrice are already rounded to two decimals by calculatePrice.
     */
    data class PlanWithCalculatedPrice(
        val plan: PlanDto,
        val durationMonths: Int,
        val totalPrice: Double,
        val monthlyPrice: Double
    )

    /**
     * Moves from Idle through Creating to Ready or Error for each createPayment call.
     */
    sealed class PaymentState {
        object Idle : PaymentState()
        object Creating : PaymentState()
        data class Ready(val paymentUrl: String, val paymentId: Int) : PaymentState()
        data class Error(val message: String) : PaymentState()
    }

    /**
     * planCode and durationDays are passed through from the response unchanged, including nulls.
     */
    sealed class PromoState {
        object Idle : PromoState()
        object Checking : PromoState()
        data class Success(
            val message: String,
            val planCode: String?,
            val durationDays: Int?
        ) : PromoState()
        data class Error(val message: String) : PromoState()
    }
}
