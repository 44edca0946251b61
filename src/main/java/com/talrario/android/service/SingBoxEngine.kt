/*
 * Exposes a VPN engine surface whose start call always reports failure, while stop and
 * forceDisconnected reset a connection state that observers read through a StateFlow. Every write
 * to that state in this class sets VpnState.Disconnected, so collectors only ever see that value.
 * The config builder ignores its arguments and returns an empty JSON object, and the service
 * attach and detach hooks do nothing. The companion object holds a public list of domain names
 * grouped by service, kept apart from the engine's runtime state.
 */
package com.talrario.android.service

import android.content.Context
import android.net.VpnService
import android.util.Log
import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnState
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * sing-box engine.
 *
 * Status: STUB implementation — starting always fails; XrayEngine is used instead.
 */
@Singleton
class SingBoxEngine @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Companion members are shared by every caller and reachable without an injected instance, so
     * BLOCKED_DOMAINS can be read by code that never obtains a SingBoxEngine.
     */
    companion object {
        /**
         * Log tag used by the warning in start, which is the only log call in this class.
         */
        private const val TAG = "SingBoxEngine"

        /** Domains of services listed for separate routing. */
        val BLOCKED_DOMAINS = listOf(
            // ── YouTube / Google Video ─────────────────────────────────────────────
            "youtube.com", "googlevideo.com", "ytimg.com", "ggpht.com",
            "youtu.be", "youtube-nocookie.com",

            // ── Instagram / Meta ──────────────────────────────────────────────────
            "instagram.com", "cdninstagram.com",

            // ── Twitter / X ───────────────────────────────────────────────────────
            "twitter.com", "x.com", "twimg.com",

            // ── Facebook ──────────────────────────────────────────────────────────
            "facebook.com", "fbcdn.net", "fb.com",

            // ── Telegram ──────────────────────────────────────────────────────────
            "telegram.org", "t.me", "telegram.me", "telesco.pe",
            "web.telegram.org", "desktop.telegram.org",
            "core.telegram.org", "updates.telegram.org",
            "api.telegram.org", "files.telegram.org",
            "tdesktop.com", "tcdn.org",
            // Telegram CDN shards
            "telegram-cdn.org",
            "cdn1-1.telegram-cdn.org", "cdn2-1.telegram-cdn.org",
            "cdn3-1.telegram-cdn.org", "cdn4-1.telegram-cdn.org",
            "cdn5-1.telegram-cdn.org", "cdn6-1.telegram-cdn.org",
            "cdn7-1.telegram-cdn.org", "cdn8-1.telegram-cdn.org",
            "cdn9-1.telegram-cdn.org", "cdn10-1.telegram-cdn.org",
            "cdn1-2.telegram-cdn.org", "cdn2-2.telegram-cdn.org",
            "cdn3-2.telegram-cdn.org", "cdn4-2.telegram-cdn.org",
            "cdn5-2.telegram-cdn.org", "cdn6-2.telegram-cdn.org",
            "cdn7-2.telegram-cdn.org", "cdn8-2.telegram-cdn.org",
            "cdn9-2.telegram-cdn.org", "cdn10-2.telegram-cdn.org",

            // ── Steam ─────────────────────────────────────────────────────────────
            "steamcommunity.com", "steamcdn-a.akamaihd.net",
            "steamuserimages-a.akamaihd.net", "steamstatic.com",
            "steamstore-a.akamaihd.net", "clientconfig.akamai.net",

            // ── Roblox ────────────────────────────────────────────────────────────
            "roblox.com", "robloxcdn.com", "roblox-api.com",
            "gamecdn.roblox.com",

            // ── Unity ─────────────────────────────────────────────────────────────
            "unity3d.com", "unity.com", "unitycloud.unity3d.com",
            "cdn.unity3d.com", "playfabapi.com", "playfab.com",
            "titlestorage.playfab.com",

            // ── Epic Games ────────────────────────────────────────────────────────
            "epicgames.com", "epicgames-download1.akamaized.net",
            "launcher-public-service-prod06.ol.epicgames.com",

            // ── EA / Origin ───────────────────────────────────────────────────────
            "ea.com", "ea.com-a.akamaihd.net",
            "cdn1.ea.com", "cdn2.ea.com",

            // ── Blizzard ──────────────────────────────────────────────────────────
            "battle.net", "blzddist1-a.akamaihd.net",
            "blzddist2-a.akamaihd.net",

            // ── Ubisoft ───────────────────────────────────────────────────────────
            "ubisoft.com", "uplaypc-s.ubisoft.com",
            "cdn.ubisoft.com",

            // ── Riot Games ────────────────────────────────────────────────────────
            "riotgames.com", "riotcdn.com",
            "lolstatic.com", "ddragon.leagueoflegends.com",

            // ── Minecraft ─────────────────────────────────────────────────────────
            "minecraft.net", "libraries.minecraft.net",
            "launcher.mojang.com",

            // ── Google Play / Android downloads ───────────────────────────────────
            "googleplay.com", "play.google.com",
            "android.clients.google.com",

            // ── BowlingCrew ───────────────────────────────────────────────────────
            "bowlingcrew.com", "cdn.bowlingcrew.com",
            "api.bowlingcrew.com",

            // ── LinkedIn ──────────────────────────────────────────────────────────
            "linkedin.com", "licdn.com",

            // ── News / media ──────────────────────────────────────────────────────
            "bbc.com", "bbc.co.uk", "medium.com",

            // ── Discord ──────────────────────────────────────────────────────────
            "discord.com", "discord.gg", "discordapp.com",

            // ── AI services ───────────────────────────────────────────────────────
            "openai.com", "chatgpt.com", "anthropic.com", "claude.ai",

            // ── Social / streaming ────────────────────────────────────────────────
            "soundcloud.com", "dailymotion.com", "vimeo.com",
            "tumblr.com", "reddit.com", "redd.it", "redditstatic.com",
        )
    }

    /**
     * Mutable backing state; it starts as Disconnected and is written only by stop and
     * forceDisconnected, both of which set Disconnected again.
     */
    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    /**
     * Read-only view of _state; asStateFlow keeps callers from casting back and writing, and each
     * new collector receives the current value at once.
     */
    val state: StateFlow<VpnState> = _state.asStateFlow()

    /**
     * Returns Result.failure whatever config and allTraffic hold, without touching _state, so a
     * caller must check isFailure rather than wait for a state change. It is marked suspend but
     * never suspends.
     */
    suspend fun start(config: VpnConfig, allTraffic: Boolean = true): Result<Unit> {
        Log.w(TAG, "SingBoxEngine is a stub — use XrayEngine instead")
        return Result.failure(Exception("SingBoxEngine removed — use XrayEngine"))
    }

    /**
     * Always succeeds and sets Disconnected even when already disconnected; StateFlow drops a
     * value equal to the current one, so collectors are not notified twice.
     */
    suspend fun stop(): Result<Unit> {
        _state.value = VpnState.Disconnected
        return Result.success(Unit)
    }

    /**
     * Non-suspending counterpart of stop for callers outside a coroutine: same state write, no
     * Result returned.
     */
    fun forceDisconnected() {
        _state.value = VpnState.Disconnected
    }

    /**
     * Returns the literal "{}" for any input, so a caller that parses it gets a JSON object with
     * no keys.
     */
    fun buildSingBoxConfig(config: VpnConfig, allTraffic: Boolean = true): String {
        return "{}"
    }

    /**
     * The passed service is neither stored nor used, so detachVpnService has nothing to release.
     */
    fun attachVpnService(svc: VpnService) {
    }

    fun detachVpnService() {
    }
}
