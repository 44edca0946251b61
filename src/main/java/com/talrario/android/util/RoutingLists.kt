/*
 * Reads three string lists from a bundled JSON asset: whitelist packages, blacklist domains and
 * whitelist domains. Each getter calls loadJson on its own, so the asset may be read and parsed
 * once per list. Each list is cached after its first successful read.
 */
package com.talrario.android.util

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Reads whitelist/blacklist data from assets/routing-lists.json at runtime.
 */
object RoutingLists {

    private const val TAG = "RoutingLists"
    private const val ASSET_FILE = "routing-lists.json"

    /**
     * Null means not loaded yet. A present but empty array is cached as an empty list. A missing
     * asset, object or array returns an empty list without caching, so the next call reads the
     * asset again.
     */
    private var cachedWhitelistPackages: List<String>? = null
    private var cachedBlacklistDomains: List<String>? = null
    private var cachedWhitelistDomains: List<String>? = null

    fun getWhitelistPackages(context: Context): List<String> {
        cachedWhitelistPackages?.let { return it }

        val json = loadJson(context) ?: return emptyList()
        val whitelist = json.optJSONObject("whitelist") ?: return emptyList()
        val arr = whitelist.optJSONArray("packages_android") ?: return emptyList()
        // Only loadJson catches exceptions, so an element getString cannot read throws out of this
        // getter and nothing is cached.
        val result = (0 until arr.length()).map { arr.getString(it) }
        cachedWhitelistPackages = result
        Log.d(TAG, "Loaded ${result.size} whitelist packages from $ASSET_FILE")
        return result
    }

    fun getBlacklistDomains(context: Context): List<String> {
        cachedBlacklistDomains?.let { return it }

        val json = loadJson(context) ?: return emptyList()
        val blacklist = json.optJSONObject("blacklist") ?: return emptyList()
        val arr = blacklist.optJSONArray("domains") ?: return emptyList()
        val result = (0 until arr.length()).map { arr.getString(it) }
        cachedBlacklistDomains = result
        return result
    }

    fun getWhitelistDomains(context: Context): List<String> {
        cachedWhitelistDomains?.let { return it }

        val json = loadJson(context) ?: return emptyList()
        val whitelist = json.optJSONObject("whitelist") ?: return emptyList()
        val arr = whitelist.optJSONArray("domains") ?: return emptyList()
        val result = (0 until arr.length()).map { arr.getString(it) }
        cachedWhitelistDomains = result
        return result
    }

    /**
     * A missing asset or malformed JSON is logged and gives null, which each getter turns into an
     * empty list.
     */
    private fun loadJson(context: Context): JSONObject? {
        return try {
            val text = context.assets.open(ASSET_FILE).bufferedReader().readText()
            JSONObject(text)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load $ASSET_FILE: ${e.message}")
            null
        }
    }
}
