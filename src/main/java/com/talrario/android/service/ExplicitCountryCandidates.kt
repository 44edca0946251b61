package com.talrario.android.service

import com.talrario.android.domain.model.VpnConfig
import com.talrario.android.domain.model.VpnProtocol

/**
 * Pure helpers for building the candidate list when the user picks a
 * specific server: protocol-name mapping and the picker/resolved/feed merge.
 */
object ExplicitCountryCandidates {

    /**
     * Maps a typed [VpnProtocol] to the api `protocol` wire value.
     * Returns null for [VpnProtocol.AUTO], meaning no protocol filter.
     */
    fun apiProtocolName(protocol: VpnProtocol): String? = when (protocol) {
        VpnProtocol.VLESS_REALITY -> "vless"
        VpnProtocol.TROJAN -> "trojan"
        VpnProtocol.CLOAK_OPENVPN -> "cloak"
        VpnProtocol.SSH_TUNNEL -> "ssh_tunnel"
        VpnProtocol.TRUST_TUNNEL -> "trusttunnel"
        VpnProtocol.AUTO -> null
    }

    /** Outcome of [merge]. */
    data class MergeResult(
        val configs: List<VpnConfig>,
        /** Distinct hosts of resolved entries that were not in the feed
         *  and so got dropped. Empty when there is no feed. */
        val droppedNotInFeed: List<String>,
        /** Distinct hosts of feed-pass entries that survived dedup. */
        val substitutedHosts: List<String>,
        /** How many picker entries survived dedup. */
        val pickerFirstCount: Int,
    )

    /**
     * Filter / merge / dedupe.
     *
     * When [hasFeed] is true, `resolved` is reduced to the entries whose
     * host satisfies [inFeed]; the hosts of the removed entries are reported
     * in [MergeResult.droppedNotInFeed].
     *
     * The result concatenates [pickerConfigs], the (filtered) resolved list
     * and [feedConfigs] in that order, deduped by `"${host}:${port}"` with
     * the first occurrence winning.
     *
     * Returns:
     *   - [MergeResult.configs] = picker + filtered resolved + feed,
     *     deduped by `host:port`.
     *   - [MergeResult.droppedNotInFeed] = resolved hosts that
     *     didn't appear in the feed.
     *   - [MergeResult.substitutedHosts] = hosts of feed entries that
     *     were kept after dedup.
     *   - [MergeResult.pickerFirstCount] = how many entries came
     *     from [pickerConfigs]; they are the first entries of
     *     [MergeResult.configs].
     */
    fun merge(
        resolved: List<VpnConfig>,
        pickerConfigs: List<VpnConfig>,
        feedConfigs: List<VpnConfig>,
        hasFeed: Boolean,
        inFeed: (host: String) -> Boolean,
    ): MergeResult {
        /**
         * With no feed nothing is filtered, so an empty feed list plus hasFeed=false keeps every
         * resolved entry; inFeed is not called at all.
         */
        val filteredResolved = if (hasFeed) resolved.filter { inFeed(it.serverHost) } else resolved
        val droppedNotInFeed = if (hasFeed) {
            // inFeed runs a second time per entry here, so it must give the same answer for the
            // same host on both passes. Hosts repeat across ports, hence distinct().
            resolved.filterNot { inFeed(it.serverHost) }.map { it.serverHost }.distinct()
        } else {
            emptyList()
        }
        val seen = mutableSetOf<String>()
        /**
         * Sized for the no-duplicate case; dedup can only shrink the result.
         */
        val merged = ArrayList<VpnConfig>(pickerConfigs.size + filteredResolved.size + feedConfigs.size)
        val substituted = mutableSetOf<String>()
        var pickerFirstCount = 0
        // Walk picker pass first so its entries win the host:port dedup.
        for ((idx, c) in (pickerConfigs + filteredResolved + feedConfigs).withIndex()) {
            // Key is host plus port, so one host on two ports yields two entries, e.g. "a:443" and
            // "a:8443".
            val ck = "${c.serverHost}:${c.serverPort}"
            if (!seen.add(ck)) continue
            merged.add(c)
            when {
                // Index ranges follow the concatenation order: [0, picker) is picker, then
                // resolved, then feed. Changing the order of the + operands breaks these bounds.
                idx < pickerConfigs.size -> pickerFirstCount++
                idx >= pickerConfigs.size + filteredResolved.size ->
                    // Feed-pass entry.
                    substituted.add(c.serverHost)
            }
        }
        /**
         * substituted is a set, so a feed host kept on several ports is reported once, in
         * first-seen order.
         */
        return MergeResult(merged, droppedNotInFeed, substituted.toList(), pickerFirstCount)
    }
}
