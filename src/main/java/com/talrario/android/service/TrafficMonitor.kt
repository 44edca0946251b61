/*
 * Keeps per-day VPN traffic totals in a local table, with FREE-plan and paid-plan usage stored in
 * separate rows, and publishes today's FREE usage against the current plan's limit as an
 * observable state. configure sets the plan and device id, and loadTodayUsage restores today's
 * FREE total from storage. recordUsage adds byte deltas to today's row and reports whether the
 * limit is passed. syncToServer sends unsynced rows with the configured device id, so configure
 * should run first. The shared fields currentPlan and freeUsedToday feed every state update.
 */
package com.talrario.android.service

import android.content.Context
import android.util.Log
import com.talrario.android.data.api.TalrarioApi
import com.talrario.android.data.api.TrafficReportRequest
import com.talrario.android.data.local.dao.TrafficLogDao
import com.talrario.android.data.local.entities.TrafficLogEntity
import com.talrario.android.domain.model.PlanType
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.domain.model.VpnProtocol
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks VPN traffic usage per day and enforces free plan limits.
 * FREE plan: 100 MB / день
 * BASIC/PREMIUM: unlimited
 */
@Singleton
class TrafficMonitor @Inject constructor(
    private val dao: TrafficLogDao,
    private val api: TalrarioApi,
) {
    companion object {
        /**
         * Day keys use the device's default time zone, so a new day starts at local midnight.
         */
        private val DATE_FMT = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        val FREE_LIMIT_BYTES: Long = 100 * 1024 * 1024L  // 100 MB

        /**
         * Every plan other than FREE gets Long.MAX_VALUE, which no real daily total reaches.
         */
        fun limitForPlan(planType: PlanType): Long =
            if (planType == PlanType.FREE) FREE_LIMIT_BYTES else Long.MAX_VALUE
    }

    /**
     * Starts as FREE with zero usage until configure or loadTodayUsage updates it.
     */
    private val _trafficState = MutableStateFlow(
        TrafficState(
            usedBytes = 0,
            limitBytes = FREE_LIMIT_BYTES,
            isPremium = false,
        )
    )
    val trafficState: StateFlow<TrafficState> = _trafficState.asStateFlow()

    @Volatile private var currentPlan = PlanType.FREE
    private var deviceId: String = ""
    /**
     * Cached total for today's FREE row; usedBytes is always set from this, even on paid plans.
     */
    @Volatile private var freeUsedToday: Long = 0L

    /**
     * Keeps freeUsedToday across plan switches, so moving to BASIC shows the same used bytes with
     * limit Long.MAX_VALUE and isPremium true.
     */
    fun configure(planType: PlanType, deviceId: String) {
        val planChanged = currentPlan != planType
        currentPlan = planType
        this.deviceId = deviceId
        val limit = limitForPlan(planType)
        _trafficState.value = _trafficState.value.copy(
            usedBytes = freeUsedToday,
            limitBytes = limit,
            isPremium = planType != PlanType.FREE,
        )
        if (planChanged) {
            Log.i("TrafficMonitor", "Plan changed → $planType, limit=$limit, freeUsedToday=$freeUsedToday")
        }
    }

    /**
     * Record a traffic delta (bytes since last update).
     * Adds the delta to today's DB entry regardless of plan.
     * Returns true if FREE user has exceeded the daily limit.
     */
    suspend fun recordUsage(downloadBytes: Long, uploadBytes: Long, protocol: VpnProtocol): Boolean {
        // The day key is computed on each call, so the first delta after midnight starts a new
        // row.
        val today = DATE_FMT.format(Date())
        val isFree = currentPlan == PlanType.FREE

        // Save deltas for ALL users
        val existing = dao.getByDate(today, isFree)
        // New totals are the stored values plus the delta; for example, 60 MB stored plus a 5 MB
        // download gives 65 MB. synced is reset to false so the grown row is reported again.
        val newEntry = TrafficLogEntity(
            id = existing?.id ?: 0,
            date = today,
            bytesDownloaded = (existing?.bytesDownloaded ?: 0L) + downloadBytes,
            bytesUploaded = (existing?.bytesUploaded ?: 0L) + uploadBytes,
            protocol = protocol.name,
            synced = false,
            isFreePlan = isFree,
        )
        dao.upsert(newEntry)

        val totalToday = newEntry.bytesDownloaded + newEntry.bytesUploaded
        // Only FREE traffic moves the cached counter; paid usage never counts toward the limit.
        if (isFree) freeUsedToday = totalToday

        _trafficState.value = TrafficState(
            usedBytes = freeUsedToday,
            limitBytes = limitForPlan(currentPlan),
            isPremium = currentPlan != PlanType.FREE,
        )
        // The result comes from TrafficState's own isLimitExceeded check on the state just built.
        return _trafficState.value.isLimitExceeded
    }

    /** Load today's usage from DB on start */
    suspend fun loadTodayUsage() {
        val today = DATE_FMT.format(Date())
        // Only the FREE row is read, because only FREE usage is tracked against a limit.
        val entry = dao.getByDate(today, isFreePlan = true)
        freeUsedToday = if (entry != null) entry.bytesDownloaded + entry.bytesUploaded else 0L
        _trafficState.value = _trafficState.value.copy(
            usedBytes = freeUsedToday,
            limitBytes = limitForPlan(currentPlan),
            isPremium = currentPlan != PlanType.FREE,
        )
        // Purge entries older than 7 days
        val cutoff = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -7)
        }
        // Rows with a date key before the day seven days ago are removed.
        dao.deleteOlderThan(DATE_FMT.format(cutoff.time))
    }

    /** Sync unsynced records to backend */
    suspend fun syncToServer() {
        val unsynced = dao.getUnsynced()
        // Each row is sent separately, so one failure does not stop the rest; rows that throw or
        // are not accepted stay unsynced for the next call.
        for (entry in unsynced) {
            try {
                val response = api.reportTraffic(
                    TrafficReportRequest(
                        deviceId = deviceId,
                        date = entry.date,
                        bytesDown = entry.bytesDownloaded,
                        bytesUp = entry.bytesUploaded,
                        protocol = entry.protocol,
                    )
                )
                if (response.success) {
                    dao.markSynced(entry.id)
                }
            } catch (_: Exception) {
                // Network error — will retry next sync
            }
        }
    }

    /** Reset daily counter */
    suspend fun resetDailyCounter() {
        val today = DATE_FMT.format(Date())
        // Only today's FREE row is deleted; any paid row for today and the current limit stay
        // unchanged.
        dao.deleteByDate(today, isFreePlan = true)
        freeUsedToday = 0L
        _trafficState.value = _trafficState.value.copy(usedBytes = 0L)
    }

    /**
     * Clears the traffic baseline values stored in SharedPreferences.
     */
    fun clearTrafficBaseline(context: Context) {
        // The baseline keys include this app's uid, so the per-uid entries are removed along with
        // the totals; apply writes them asynchronously.
        val uid = android.os.Process.myUid()
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .remove("traffic_baseline_total_rx")
            .remove("traffic_baseline_total_tx")
            .remove("traffic_baseline_uid_rx_$uid")
            .remove("traffic_baseline_uid_tx_$uid")
            .apply()
    }
}
