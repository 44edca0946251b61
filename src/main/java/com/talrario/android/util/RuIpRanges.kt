/*
 * Loads IPv4 CIDR ranges from a bundled JSON asset and answers whether an address falls in them.
 * ensureInit reads the asset and hands its text to install, which parses the "ranges" array, keeps
 * the raw strings and compiles them into a lookup set. contains uses that set once it exists and
 * otherwise falls back to DnsPolicy.isRussianIpv4.
 */
package com.talrario.android.util

import android.content.Context
import com.talrario.android.service.DnsPolicy
import org.json.JSONObject
import java.io.File

/**
 * RU IPv4 ranges, loaded from the `ru-ip-ranges.json` asset. Falls back to
 * [DnsPolicy.isRussianIpv4] when the asset could not be loaded.
 *
 * Compiled once to a [DnsPolicy.CidrSet] for contains() at runtime.
 */
object RuIpRanges {
    private const val ASSET = "ru-ip-ranges.json"

    @Volatile
    private var set: DnsPolicy.CidrSet? = null

    @Volatile
    private var cidrs: List<String>? = null

    @Volatile private var tried = false

    fun ensureInit(context: Context) {
        // tried is set even when loading fails, so a failed load is not retried until
        // resetForTests.
        if (set != null || tried) return
        synchronized(this) {
            if (set != null || tried) return
            tried = true
            try {
                val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
                install(text)
                FileLogger.i("RuIpRanges", "loaded $ASSET: ${set?.size ?: 0} merged ranges")
            } catch (e: Exception) {
                FileLogger.w("RuIpRanges", "failed to load $ASSET (${e.message}) — curated fallback")
            }
        }
    }

    fun install(assetJson: String) {
        val arr = JSONObject(assetJson).getJSONArray("ranges")
        val list = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) list.add(arr.getString(i))
        cidrs = list
        set = DnsPolicy.compileCidrs(list)
    }

    /**
     * A null set, whether not yet loaded or failed to load, routes to the fallback.
     */
    fun contains(ip: String): Boolean = set?.contains(ip) ?: DnsPolicy.isRussianIpv4(ip)

    fun cidrList(): List<String> = cidrs ?: emptyList()

    fun resetForTests() {
        synchronized(this) {
            set = null
            cidrs = null
            tried = false
        }
    }

    fun initFromFile(path: String) {
        // Skips the lock and the tried flag.
        install(File(path).readText())
    }
}
