package com.talrario.android.service

import com.talrario.android.data.repository.DomainListRepository
import com.talrario.android.domain.model.UserRegion
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class SplitTunnelEngine @Inject constructor(
    private val domainRepo: DomainListRepository
) {
    /**
     * Build sing-box route rules JSON for the given region.
     * Domains in the local list and user exclusions get `"outbound": "direct"`.
     * Everything else gets `"outbound": "proxy"`.
     */
    suspend fun buildRouteRules(region: UserRegion): JSONObject {
        // OTHER maps to "ru", so unknown regions get the Russian domain list.
        val regionCode = regionCode(region)
        val localDomains = domainRepo.getDomains(regionCode).map { it.domain }
        val exclusions   = domainRepo.getExclusions().map { it.domain }
        // The local list comes first and duplicates are removed, so a user exclusion already in
        // the local list appears once.
        val allDirect    = (localDomains + exclusions).distinct()

        return JSONObject().apply {
            put("rules", JSONArray().apply {
                // With no direct domains, no rule is written; an empty domain array would be a
                // rule that matches nothing.
                if (allDirect.isNotEmpty()) {
                    put(JSONObject().apply {
                        put("domain", JSONArray(allDirect))
                        put("outbound", "direct")
                    })
                }
                // A catch-all proxy rule follows the direct rule, so order matters: the direct
                // rule must stay first to win.
                put(JSONObject().apply {
                    put("outbound", "proxy")
                })
            })
            // Final also sends unmatched traffic to proxy, so dropping the catch-all rule would
            // not change routing.
            put("final", "proxy")
        }
    }

    /** Add a domain to the user's exclusion list. */
    suspend fun addExclusion(domain: String, region: UserRegion) {
        // Exclusions are stored per region code, but buildRouteRules reads getExclusions() with no
        // region.
        domainRepo.addExclusion(domain, regionCode(region))
    }

    /** Remove a domain from the user's exclusion list. */
    suspend fun removeExclusion(domain: String, region: UserRegion) {
        domainRepo.removeExclusion(domain, regionCode(region))
    }

    companion object {
        fun regionCode(region: UserRegion) = when (region) {
            UserRegion.RUSSIA       -> "ru"
            UserRegion.CHINA        -> "cn"
            UserRegion.IRAN         -> "ir"
            UserRegion.CENTRAL_ASIA -> "uz"
            UserRegion.OTHER        -> "ru"
        }

        /**
         * Returns true if [domain] should go direct (bypass VPN).
         * Checks both built-in list and user exclusions.
         */
        fun isDirect(domain: String, localDomains: Set<String>, exclusions: Set<String>): Boolean {
            // This is an exact string match; subdomains of a listed domain do not count as direct.
            if (domain in exclusions) return true
            return domain in localDomains
        }
    }
}
