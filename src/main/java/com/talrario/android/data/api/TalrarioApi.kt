/*
 * Declares the Retrofit endpoints the app calls for login, licence and device activation, servers,
 * plans, promo codes, payments, referrals, settings, notifications, support tickets, traffic
 * stats, avatars and update checks. Retrofit implements each method as a suspend call. A call
 * sends its @Body through the configured converter, or puts its @Path and @Query values into the
 * URL. Every reply is decoded into ApiResponse with a nullable data type, so callers must handle a
 * reply that carries no data. The paths have no leading slash, so they resolve against the base
 * URL given to Retrofit.
 */
package com.talrario.android.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface TalrarioApi {

    // --- Аутентификация ---
    @POST("auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<AuthData?>

    /**
     * Returns the same ApiResponse<AuthData?> shape as login, so callers can handle both results
     * the same way.
     */
    @POST("auth/register")
    suspend fun register(@Body request: RegisterRequest): ApiResponse<AuthData?>

    @POST("auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ApiResponse<SimpleData?>

    /**
     * Returns TokenData, not the AuthData that login and register return.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshRequest): ApiResponse<TokenData?>

    // --- Лицензия ---
    @GET("license/info")
    suspend fun getLicenseInfo(): ApiResponse<LicenseInfoData?>

    @POST("license/verify")
    suspend fun verifyLicense(@Body request: LicenseVerifyRequest): ApiResponse<LicenseData?>

    @GET("license/devices")
    suspend fun getDevices(): ApiResponse<DevicesData?>

    /**
     * The Int id goes into the path, so a deviceId of 5 calls license/device/5. The checkDevice
     * method takes its device id as a String instead.
     */
    @DELETE("license/device/{id}")
    suspend fun removeDevice(@Path("id") deviceId: Int): ApiResponse<SimpleData?>

    @POST("license/deactivate")
    suspend fun deactivateLicense(): ApiResponse<SimpleData?>

    /**
     * A GET that sends both values as query parameters, so they are URL-encoded into the request
     * URL rather than sent in a body.
     */
    @GET("device/check")
    suspend fun checkDevice(
        @Query("activation_code") activationCode: String,
        @Query("device_id") deviceId: String
    ): ApiResponse<DeviceCheckData?>

    /**
     * The activation details travel in the POST body, unlike checkDevice, which passes its values
     * in the query.
     */
    @POST("device/register-by-key")
    suspend fun registerDevice(@Body request: DeviceRegisterRequest): ApiResponse<DeviceData?>

    // --- Серверы ---
    @GET("servers")
    suspend fun getServers(): ApiResponse<ServersListData?>

    // --- Тарифы ---
    @GET("plans")
    suspend fun getPlans(): ApiResponse<PlansData?>

    // --- Промо ---
    @POST("promo/redeem")
    suspend fun redeemPromo(@Body request: PromoRedeemRequest): ApiResponse<PromoData?>

    // --- Платежи ---
    @POST("payments/create")
    suspend fun createPayment(@Body request: CreatePaymentRequest): ApiResponse<PaymentUrlData?>

    @POST("payments/confirm")
    suspend fun confirmPayment(@Body request: ConfirmPaymentRequest): ApiResponse<SimpleData?>

    @GET("payments/history")
    suspend fun getPaymentHistory(): ApiResponse<PaymentsData?>

    // --- Реферальная программа ---
    @GET("referral/info")
    suspend fun getReferralInfo(): ApiResponse<ReferralInfoData?>

    @POST("referral/wallet")
    suspend fun saveWallet(@Body request: SaveWalletRequest): ApiResponse<SimpleData?>

    /**
     * A POST with no body and no parameters.
     */
    @POST("referral/withdraw")
    suspend fun requestWithdrawal(): ApiResponse<SimpleData?>

    @GET("referral/stats")
    suspend fun getReferralStats(): ApiResponse<ReferralStatsData?>

    // --- Настройки ---
    @GET("settings")
    suspend fun getSettings(): ApiResponse<SettingsResponse?>

    @POST("settings/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): ApiResponse<SimpleData?>

    @POST("settings/password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): ApiResponse<SimpleData?>

    @POST("settings/notifications")
    suspend fun updateNotifications(@Body request: UpdateNotificationsRequest): ApiResponse<SimpleData?>

    // --- Уведомления ---
    @GET("notifications")
    suspend fun getNotifications(@Query("limit") limit: Int = 10): ApiResponse<NotificationsData?>

    /**
     * The getNotifications method above sends limit=10 when the caller leaves the limit out. This
     * count comes from a separate call.
     */
    @GET("notifications/count")
    suspend fun getNotificationCount(): ApiResponse<NotificationCountData?>

    /**
     * A PUT with the id in the path and no body. The markAllNotificationsRead method covers every
     * notification in one call.
     */
    @PUT("notifications/{id}/read")
    suspend fun markNotificationRead(@Path("id") notificationId: Int): ApiResponse<SimpleData?>

    @PUT("notifications/read-all")
    suspend fun markAllNotificationsRead(): ApiResponse<SimpleData?>

    // --- Поддержка ---
    @GET("support/tickets")
    suspend fun getTickets(): ApiResponse<TicketsData?>

    @GET("support/tickets/{id}")
    suspend fun getTicket(@Path("id") ticketId: Int): ApiResponse<TicketDetailData?>

    @POST("support/tickets")
    suspend fun createTicket(@Body request: CreateTicketRequest): ApiResponse<TicketData?>

    /**
     * Combines a path id with a request body, so a ticketId of 7 posts the reply to
     * support/tickets/7/reply.
     */
    @POST("support/tickets/{id}/reply")
    suspend fun replyToTicket(
        @Path("id") ticketId: Int,
        @Body request: ReplyTicketRequest
    ): ApiResponse<TicketMessageData?>

    /**
     * Closes the ticket with a PUT and no body, as the notification read calls also do.
     */
    @PUT("support/tickets/{id}/close")
    suspend fun closeTicket(@Path("id") ticketId: Int): ApiResponse<SimpleData?>

    // --- Статистика ---
    @POST("stats/traffic")
    suspend fun reportTraffic(@Body request: TrafficReportRequest): ApiResponse<TrafficData?>

    // --- Аватары ---
    @GET("avatar/list")
    suspend fun getAvatars(): ApiResponse<AvatarsData?>

    @POST("avatar/select")
    suspend fun selectAvatar(@Body request: SelectAvatarRequest): ApiResponse<AvatarData?>

    /**
     * Only currentVersion is required. For example, currentVersion "1.2" with the defaults
     * requests updates/check?version=1.2&platform=android&lang=ru.
     */
    @GET("updates/check")
    suspend fun checkAndroidUpdate(
        @Query("version") currentVersion: String,
        @Query("platform") platform: String = "android",
        @Query("lang") lang: String = "ru"
    ): ApiResponse<AndroidUpdateData?>
}
