package com.talrario.android.util

import com.talrario.android.data.api.EndpointRegistry

/**
 * The origins asked whether a newer build exists, each with optional pinned IPs so a check can
 * still go through when DNS for the host is blocked or poisoned.
 *
 * A signed endpoint registry, when present, replaces this seed list; see [effectiveSeeds].
 */
object UpdateEndpoints {

    /**
     * Ordered as they ship; the fallback when no signed registry config is available.
     */
    val SEED: List<UpdateEndpoint> = listOf(
        UpdateEndpoint("update-anchor.example", listOf("203.0.113.10", "203.0.113.20"), "RU-reachable anchor (Bucharest + FR-02 multi-A); IP pins survive DNS poisoning"),
        UpdateEndpoint("origin-en.example", listOf("203.0.113.30"), "Prague PR-01 origin (en)"),
        UpdateEndpoint("origin-zh.example", listOf("203.0.113.20"), "FR-02 origin (zh)"),
        UpdateEndpoint("fallback-origin.example", listOf("203.0.113.10"), "SNI-blocked on many RU lines; expat fallback"),
    )

    /**
     * The `update_urls` endpoints of the signed registry, grouped by host (IPs kept only when
     * present with a positive weight, without duplicates). Falls back to [SEED] when there is no
     * signed config, the result is empty, or anything throws.
     */
    fun effectiveSeeds(): List<UpdateEndpoint> {
        return try {
            val registry = EndpointRegistry.get()
            // This return leaves the function with SEED, not just the try block.
            if (!registry.hasSignedConfig()) return SEED
            val byHost = LinkedHashMap<String, MutableList<String>>()
            for (e in registry.ordered("update_urls")) {
                // The host is added before the IP filter. A host with no usable IP still appears,
                // with empty pins, so the OS resolves it. LinkedHashMap keeps hosts in order of
                // first appearance.
                val ips = byHost.getOrPut(e.host) { mutableListOf() }
                val ip = e.ip
                if (ip != null && e.weight > 0 && ips.none { it == ip }) ips.add(ip)
            }
            val merged = byHost.map { (host, ips) -> UpdateEndpoint(host, ips, "signed registry") }
            // Empty only when the registry lists no update_urls entries at all.
            if (merged.isEmpty()) SEED else merged
        } catch (_: Throwable) {
            SEED
        }
    }

    /**
     * The IP(s) a fetch to [host] should dial directly. A host not in [seeds] (default [SEED])
     * returns empty and is resolved by the OS.
     */
    fun pinnedIpsFor(host: String, seeds: List<UpdateEndpoint> = SEED): List<String> =
        seeds.firstOrNull { it.host == host }?.pinnedIps ?: emptyList()

    /**
     * Endpoints in probe order: the one last reached successfully first, everything else in
     * declared order, [penalized] hosts last. Pure, so it can be unit-tested without Android.
     */
    fun ordered(
        seeds: List<UpdateEndpoint> = SEED,
        lastKnownGood: String? = null,
        penalized: Set<String> = emptySet(),
    ): List<UpdateEndpoint> {
        // A lastKnownGood host goes first even if it is also penalized. A null lastKnownGood
        // matches no host. Example: seeds A,B,C with lastKnownGood=C and penalized={A} gives
        // C,B,A.
        val head = seeds.filter { it.host == lastKnownGood }
        // Hosts keep their declared order within the middle and tail groups.
        val middle = seeds.filter { it.host != lastKnownGood && it.host !in penalized }
        val tail = seeds.filter { it.host != lastKnownGood && it.host in penalized }
        return head + middle + tail
    }

    /**
     * Absolute download URLs for the manual-fallback button, one per host in [seeds].
     */
    fun browserFallbackUrls(seeds: List<UpdateEndpoint> = SEED, path: String = "/download/android"): List<String> =
        seeds.map { "https://${it.host}$path" }
}
