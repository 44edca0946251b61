package com.talrario.android.data.api

import java.net.InetAddress

import okhttp3.Dns

/**
 * OkHttp `Dns` implementation that puts the addresses pinned in [EndpointRegistry]
 * for a host ahead of the system lookup result.
 *
 * Without any usable pins the host is resolved through the system resolver only.
 */
class RegistryDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Pinned strings that fail to parse as addresses are dropped instead of failing the
        // lookup.
        val pinned = EndpointRegistry.get().pinnedIpsFor(hostname)
            .mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }

        // With no usable pins, a system lookup failure propagates to the caller as usual.
        if (pinned.isEmpty()) return Dns.SYSTEM.lookup(hostname)

        // When pins exist, a failing system lookup is swallowed so the pinned addresses still get
        // used.
        val system = runCatching { Dns.SYSTEM.lookup(hostname) }.getOrDefault(emptyList())
        // Pins first (preferred), then any system-resolved addresses, de-duplicated
        // in order.
        return (pinned + system).distinctBy { it.hostAddress }
    }
}
