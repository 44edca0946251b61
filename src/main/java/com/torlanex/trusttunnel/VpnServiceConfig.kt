/*
 * Decodes TOML text into a VpnServiceConfig with one listener and one endpoint, and returns null
 * when decoding fails rather than throwing.
 */
package com.torlanex.trusttunnel

import com.akuleshov7.ktoml.Toml
import com.akuleshov7.ktoml.TomlInputConfig
import kotlinx.serialization.Serializable

@Serializable
class VpnServiceConfig(
    val listener: Listener,
    val endpoint: Endpoint,
) {
    companion object {
        private val LOG = Logger("VpnServiceConfig")

        /**
         * Any exception during decoding, such as a missing listener or endpoint, is logged and
         * turned into null, so callers must check the result.
         */
        fun parseToml(config: String): VpnServiceConfig? =
            try {
                Toml(
                    TomlInputConfig(
                        ignoreUnknownNames = true,
                        allowEmptyValues = false,
                        allowNullValues = true,
                    )
                ).decodeFromString(config)
            } catch (e: Exception) {
                LOG.error("Failed to parse config: $e")
                null
            }
    }
}
