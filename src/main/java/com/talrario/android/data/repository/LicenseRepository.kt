/*
 * Obtains license data and keeps a single cached copy in Room. activateLicense tries the API
 * verify call, then posts the code to mirror endpoints through OkHttp, then falls back to the
 * cached row. Every successful fetch is saved through toEntity. getLicenseByJwt reads the
 * account's license and saves or clears the cache. On a server error it re-runs activateLicense
 * with the cached code, and on an exception it returns the cache. Entitlement checks read only the
 * cache. A persisted device id is sent with mirror and promo requests.
 */
package com.talrario.android.data.repository

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.talrario.android.data.api.BackendOverride
import com.talrario.android.data.api.LicenseData
import com.talrario.android.data.api.LicenseVerifyRequest
import com.talrario.android.data.api.PromoRedeemRequest
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.local.TokenStore
import com.talrario.android.data.local.dao.LicenseCacheDao
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.domain.model.LicenseError
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.PlanType
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Used on both the API and cache paths, so every expiry value passes through the same LicenseInfo
 * conversion.
 */
private fun normaliseExpiry(raw: Long): Long =
    LicenseInfo.normaliseExpiry(raw)

/**
 * The plan comes from planType unless that maps to FREE. In that case planName is parsed and its
 * result is kept, even if it is also FREE.
 */
private fun LicenseData.toDomain(): LicenseInfo {
    // FREE сознательно перетёрт на null, чтобы срабатывал fallback по plan_name.
    val parsedType = PlanType.fromStorage(planType)
        .takeIf { it != PlanType.FREE }
        ?: PlanType.fromStorage(planName)
    return LicenseInfo(
        activationCode = activationCode,
        planName = planName,
        planType = parsedType,
        expiresAt = normaliseExpiry(expiresAt),
        deviceLimit = deviceLimit,
        activeDevices = activeDevices,
    )
}

/**
 * planType is stored as the enum name and read back through PlanType.fromStorage in the cache
 * mapping below.
 */
internal fun LicenseInfo.toEntity() = LicenseCacheEntity(
    activationCode = activationCode,
    planName = planName,
    planType = planType.name,
    expiresAt = expiresAt,
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
)

/**
 * activatedAt is filled from cachedAt, and the expiry is normalised again on read.
 */
private fun LicenseCacheEntity.toDomain() = LicenseInfo(
    activationCode = activationCode,
    planName = planName,
    planType = PlanType.fromStorage(planType),
    expiresAt = normaliseExpiry(expiresAt),
    deviceLimit = deviceLimit,
    activeDevices = activeDevices,
    activatedAt = cachedAt,
)

// ═══════════════════════════════════════════════════════════════════
// LicenseRepository — license activation, promo redemption and the local license cache.
//
// Responsibilities:
//   • activateLicense(code) — primary API verify, then CDN mirror fallback, then cache.
//   • getLicenseByJwt() — license of the signed-in account, with cache fallback.
//   • getCachedLicense() — license stored on the device (Room cache).
//
// Offline: cached plan keeps VPN usable during outage.
//
// Entitlements:
//   canUseHotspot() / canUseDoubleVpn() read the plan of the cached license.
// ═══════════════════════════════════════════════════════════════════

@Singleton
class LicenseRepository @Inject constructor(
    private val api: TalrarioApi,
    private val dao: LicenseCacheDao,
    private val tokenStore: TokenStore,
    @ApplicationContext private val context: Context
) {

    // Stable device id: stored value, else ANDROID_ID, else a random UUID.
    private val deviceId: String by lazy {
        // The preferences file "device_prefs" with key "device_id" holds the id, so once written
        // the same id is returned on later runs.
        val prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)
        prefs.getString("device_id", null) ?: run {
            // Settings.Secure.getString can return null. A random UUID is used in that case.
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: UUID.randomUUID().toString()
            // apply() writes asynchronously, and the id is returned without waiting for the write.
            prefs.edit().putString("device_id", id).apply()
            id
        }
    }

    // ── Activation ────────────────────────────────────────────────────────────

    // Activation first tries the primary API through TalrarioApi.
    // When it succeeds, the license is cached and usable immediately.
    //
    // If that call fails, the code is posted directly with OkHttp to the CDN mirrors,
    // and as a last resort the cached license is returned.
    //
    // Backend error codes and messages are mapped into stable LicenseError values and
    // user-facing messages through mapApiError() and userMessage().
    companion object {
        /**
         * These Russian-language messages are what callers receive as exception messages from
         * activateLicense.
         */
        const val MSG_NETWORK_ERROR = "Ошибка соединения с сервером"
        const val MSG_DEVICE_LIMIT = "Достигнут лимит устройств"
        const val MSG_SUSPENDED = "Лицензия приостановлена"
        const val MSG_KEY_NOT_FOUND = "Лицензионный ключ не найден"
        const val MSG_KEY_EXPIRED = "Срок действия лицензионного ключа истёк"
        const val MSG_KEY_INVALID = "Лицензионный ключ недействителен"
    }

    // A primary success or a structured server error returns from inside the try. Only a thrown
    // exception lets execution reach the mirror and cache fallbacks.
    suspend fun activateLicense(activationCode: String): Result<LicenseInfo> {
        Log.i("LicenseRepo", "═══ activateLicense START ═══ code='${activationCode.take(4)}***'")
        Log.i("LicenseRepo", "deviceId=$deviceId")
        // Primary path: TalrarioApi, with CDN mirror fallback
        val primaryError = try {
            // First leg: verify the code through TalrarioApi.
            Log.i("LicenseRepo", "[1/3] Trying primary API: verifyLicense...")
            val licenseResponse = api.verifyLicense(LicenseVerifyRequest(activationCode))

            Log.i("LicenseRepo", "[1/3] Primary API response: success=${licenseResponse.success}, code=${licenseResponse.code}, error=${licenseResponse.error}")
            if (licenseResponse.success && licenseResponse.data != null) {
                val data = licenseResponse.data!!
                val info = data.toDomain()

                // A response with valid=false is rejected without caching. The message depends on
                // whether the parsed expiry has passed.
                if (!data.valid) {
                    val msg = if (info.isExpired) MSG_KEY_EXPIRED else MSG_KEY_INVALID
                    Log.w("LicenseRepo", "activateLicense rejected: valid=false, expired=${info.isExpired}")
                    return Result.failure(Exception(msg))
                }

                // The cache is written before any token is stored.
                dao.save(info.toEntity())

                if (!data.accessToken.isNullOrBlank()) {
                    // A token is stored only when it is non-blank. The refresh token is stored
                    // empty, and the lifetime is 30 days in seconds: 30*24*3600 = 2,592,000.
                    tokenStore.saveTokens(data.accessToken, "", 30L * 24 * 3600)
                }

                return Result.success(info)
            } else {
                // Server-side structured error is translated to a user-facing failure here.
                val errCode = licenseResponse.code
                val errMsg = licenseResponse.error
                // Example: code 409 becomes DEVICE_LIMIT and then MSG_DEVICE_LIMIT. This path
                // never tries the mirrors.
                val mapped = mapApiError(errCode, errMsg)
                return Result.failure(Exception(userMessage(mapped)))
            }
        } catch (oe: Exception) {
            // The caught exception is the value of the try expression, so it becomes primaryError
            // and is used in the final failure message.
            Log.w("LicenseRepo", "[1/3] Primary API FAILED: ${oe.javaClass.simpleName}: ${oe.message}")
            // Keep the original exception for the final error message and continue with the fallbacks.
            oe
        }

        // Second path: try the CDN mirrors before giving up.
        try {
            Log.i("LicenseRepo", "[2/3] Trying CDN mirrors (mirror-one.example, mirror-two.example)...")
            // A non-null result has already been saved to the cache inside activateViaCdnMirror.
            val mirrorResult = activateViaCdnMirror(activationCode)
            if (mirrorResult != null) {
                Log.i("LicenseRepo", "[2/3] ✅ CDN mirror SUCCESS: plan=${mirrorResult.planName}, expires=${mirrorResult.expiresAt}")
                return Result.success(mirrorResult)
            }
            Log.w("LicenseRepo", "[2/3] CDN mirrors returned null (all failed)")
        } catch (e2: Exception) {
            // A mirror exception is only logged, and execution falls through to the cache.
            Log.e("LicenseRepo", "[2/3] CDN mirror EXCEPTION: ${e2.javaClass.simpleName}: ${e2.message}")
        }

        // Last resort: the cached license.
        val cached = dao.getCached()
        // The cached license is returned as success even though it was not verified. Its
        // activation code may differ from the one just entered.
        Log.i("LicenseRepo", "[3/3] Falling back to cache: cached=${cached != null}, plan=${cached?.planType}")
        return if (cached != null) Result.success(cached.toDomain()) else {
            Log.e("LicenseRepo", "═══ activateLicense FAILED ═══ No cache, error: ${primaryError.message}")
            // Only the primary error's message is reported. Mirror failures are not part of it.
            Result.failure(Exception("Network unavailable: ${primaryError.message}"))
        }
    }

    /** Activate via mirror: tries each CDN mirror in turn */
    private suspend fun activateViaCdnMirror(code: String): LicenseInfo? {
        // Mirrors are tried in order and the first non-null result wins. An exception from one
        // mirror is logged and the next one is tried.
        val mirrors = listOf(
            "https://mirror-one.example/api/v1/promo/redeem",
            "https://mirror-two.example/api/v1/promo/redeem"
        )
        for (mirror in mirrors) {
            try {
                val result = tryActivateViaMirror(code, mirror)
                if (result != null) {
                    // The result is cached before returning, so the activateLicense fallback does
                    // not need to save it.
                    dao.save(result.toEntity())
                    return result
                }
            } catch (e: Exception) {
                Log.w("LicenseRepo", "Mirror $mirror failed: ${e.message}")
            }
        }
        return null
    }

    @Throws(IOException::class, JSONException::class)
    private fun tryActivateViaMirror(code: String, apiUrl: String): LicenseInfo? {
        Log.i("LicenseRepo", "  → tryMirror: $apiUrl")
        // A new client is built for every attempt, with a 10-second connect timeout and a
        // 15-second read timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        // The request body carries the code and the persisted deviceId.
        val json = JSONObject().put("code", code).put("device_id", deviceId).toString()
        val body = RequestBody.create("application/json".toMediaTypeOrNull(), json)
        val request = Request.Builder()
            .url(BackendOverride.url(apiUrl))
            .post(body)
            .build()

        // execute() is a blocking call on the caller's thread. The HTTP status is only logged; the
        // outcome depends on the JSON success flag.
        val response = client.newCall(request).execute()
        Log.i("LicenseRepo", "  → Mirror response: HTTP ${response.code}")
        // A missing body yields null, which makes the caller move on to the next mirror.
        val responseBody = response.body?.string() ?: return null
        Log.i("LicenseRepo", "  → Mirror body: ${responseBody.take(200)}")
        // A body that is not JSON throws JSONException, which activateViaCdnMirror catches per
        // mirror.
        val jsonObj = JSONObject(responseBody)

        val success = jsonObj.optBoolean("success", false)
        if (!success) {
            Log.w("LicenseRepo", "  → Mirror returned success=false")
            return null
        }

        val data = jsonObj.optJSONObject("data") ?: return null
        // A missing plan_code defaults to "professional".
        val planCode = data.optString("plan_code", "professional")
        val expiresStr = data.optString("expires_at", "")

        // The date is parsed with SimpleDateFormat in the device's default time zone. An empty or
        // unparsable value gives now plus 30 days in milliseconds: 30*24*3600*1000 =
        // 2,592,000,000.
        val expiresAt = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(expiresStr)?.time ?: (System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        } catch (_: Exception) {
            System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        }

        return LicenseInfo(
            activationCode = code,
            planName = planCode,
            planType = when (planCode) {
                "standard" -> PlanType.STANDARD
                "professional" -> PlanType.PROFESSIONAL
                "optimal" -> PlanType.OPTIMAL
                else -> PlanType.PROFESSIONAL
            },
            expiresAt = expiresAt,
            deviceLimit = 5,
            activeDevices = 1
        )
    }

    // ── Promo ─────────────────────────────────────────────────────────────────

    suspend fun redeemPromo(promoCode: String): Result<String> = try {
        // Sends the device id alongside the code. The license cache is not touched.
        val response = api.redeemPromo(PromoRedeemRequest(promoCode, deviceId))
        if (response.success && response.data != null) {
            // On success the server's message text is returned to the caller.
            Result.success(response.data!!.message)
        } else {
            Result.failure(Exception(response.error ?: "Promo error"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Cache ─────────────────────────────────────────────────────────────────

    suspend fun getCachedLicense(): LicenseInfo? = dao.getCached()?.toDomain()

    // AuthManager.logout calls this in the background when the user signs out.
    suspend fun clearCache() {
        dao.clear()
    }

    // ── Hotspot entitlement check ─────────────────────────────────────────────

    suspend fun canUseHotspot(): Boolean {
        // Without a cached license the answer is false. The check never contacts the server.
        val license = getCachedLicense() ?: return false
        return license.planType.isHotspotEntitled
    }

    suspend fun canUseDoubleVpn(): Boolean {
        // Uses the same cache-only rule as canUseHotspot, reading the double-VPN flag of the
        // cached plan.
        val license = getCachedLicense() ?: return false
        return license.planType.isDoubleVpnEntitled
    }

    // ── Error mapping ─────────────────────────────────────────────────────────

    fun mapApiError(code: Int?, message: String?): LicenseError = when {
        // Branches are checked top to bottom and the first match wins. A null code with "Key
        // expired" gives EXPIRED. A message containing both "not found" and "expired" gives
        // NOT_FOUND. null/null gives NETWORK_ERROR.
        code == 404 || message?.contains("not found", ignoreCase = true) == true -> LicenseError.NOT_FOUND
        code == 410 || message?.contains("expired", ignoreCase = true) == true   -> LicenseError.EXPIRED
        code == 409 || message?.contains("limit", ignoreCase = true) == true     -> LicenseError.DEVICE_LIMIT
        code == 403 || message?.contains("suspended", ignoreCase = true) == true -> LicenseError.SUSPENDED
        else -> LicenseError.NETWORK_ERROR
    }

    // This is an exhaustive when, so a new LicenseError value needs a branch here before it
    // compiles.
    private fun userMessage(error: LicenseError): String = when (error) {
        LicenseError.NOT_FOUND      -> MSG_KEY_NOT_FOUND
        LicenseError.EXPIRED        -> MSG_KEY_EXPIRED
        LicenseError.DEVICE_LIMIT   -> MSG_DEVICE_LIMIT
        LicenseError.SUSPENDED      -> MSG_SUSPENDED
        LicenseError.NETWORK_ERROR  -> MSG_NETWORK_ERROR
    }

    // License of the signed-in account via TalrarioApi.getLicenseInfo().
    // If the server answers with an error, the cached activation code is re-verified;
    // if that fails too, the cached license is returned. On exceptions the cache is used.
    suspend fun getLicenseByJwt(): Result<LicenseInfo?> {
        // There are three outcomes on success: a license saved and returned, success(null) with
        // the cache cleared, or a fallback to re-verification.
        return try {
            val response = api.getLicenseInfo()
            Log.e("LicenseRepo", "getLicenseByJwt: success=${response.success}, planCode=${response.data?.license?.planCode}, planName=${response.data?.license?.planName}")
            if (response.success && response.data != null) {
                val data = response.data!!
                val lic = data.license
                // When hasLicense is true and the object is present, it is mapped, cached and
                // returned.
                if (data.hasLicense && lic != null) {
                    val plan = parsePlanType(lic.planCode, lic.planName)
                    Log.e("LicenseRepo", "planCode='${lic.planCode}' planName='${lic.planName}' → planType=$plan")
                    val info = LicenseInfo(
                        activationCode = lic.activationCode,
                        planName = lic.planName,
                        planType = plan,
                        expiresAt = parseExpiresAtMillis(lic.expiresAt),
                        deviceLimit = lic.maxDevices,
                        activeDevices = lic.devicesUsed
                    )
                    dao.save(info.toEntity())
                    return Result.success(info)
                }
                // When the object is present even though hasLicense is false, it goes through the
                // same mapping and caching.
                if (lic != null) {
                    Log.w("LicenseRepo", "has_license=false but license object present — trusting the object")
                    val plan = parsePlanType(lic.planCode, lic.planName)
                    val info = LicenseInfo(
                        activationCode = lic.activationCode,
                        planName = lic.planName,
                        planType = plan,
                        expiresAt = parseExpiresAtMillis(lic.expiresAt),
                        deviceLimit = lic.maxDevices,
                        activeDevices = lic.devicesUsed
                    )
                    dao.save(info.toEntity())
                    return Result.success(info)
                }
                // With no license object the cache is cleared. success(null) separates "no
                // license" from a failed request.
                dao.clear()
                return Result.success(null)
            } else {
                // JWT flow failed — fallback to activation_code re-verify
                Log.w("LicenseRepo", "getLicenseInfo failed: ${response.error}, trying activation_code fallback")
                // Re-verification requires a cached row with a non-blank activation code.
                val cached = dao.getCached()
                if (cached != null && cached.activationCode.isNotBlank()) {
                    Log.e("LicenseRepo", "Fallback: re-verifying via cached activation code")
                    // activateLicense can itself fall back to the mirrors or the cache. Any
                    // success from it is returned as is.
                    val result = activateLicense(cached.activationCode)
                    if (result.isSuccess) return result
                    // return cached on failure
                    return Result.success(cached.toDomain())
                }
                // Reached when there is no cached row, or its code is blank.
                return Result.failure(Exception(response.error ?: "Failed to get license"))
            }
        } catch (e: Exception) {
            Log.e("LicenseRepo", "getLicenseByJwt exception: ${e.message}")
            // Any cached row is returned here, even one with a blank activation code.
            val cached = dao.getCached()
            if (cached != null) return Result.success(cached.toDomain())
            Result.failure(e)
        }
    }

    private fun parseExpiresAtMillis(raw: String?): Long {
        // A null or blank date yields Long.MAX_VALUE, the furthest possible expiry.
        if (raw.isNullOrBlank()) return Long.MAX_VALUE
        // A parse failure also yields Long.MAX_VALUE, unlike the mirror path, which uses now plus
        // 30 days.
        return runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(raw)?.time
        }.getOrNull() ?: Long.MAX_VALUE
    }

    // plan_code предпочтительнее planName; если он даёт FREE, пробуем planName.
    private fun parsePlanType(planCode: String?, planName: String?): PlanType {
        val fromCode = PlanType.fromStorage(planCode)
        if (fromCode != PlanType.FREE) return fromCode
        return PlanType.fromStorage(planName)
    }
}
