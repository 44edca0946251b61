package com.talrario.android.service

/**
 * QUIC Version Negotiation packet builder (RFC 9000 §17.2.1).
 *
 * The reply's fields are taken from the invoking packet: the version is zero,
 * the client's Source CID becomes the reply's Destination CID and the client's
 * Destination CID becomes the reply's Source CID. No versions are listed.
 *
 * Only long-header packets are answered.
 */
object QuicVersionNegotiation {

    /**
     * Build a VN packet for the invoking [payload], or null if it is not a
     * long-header QUIC packet (nothing to negotiate against).
     *
     * Layout:
     * byte0 = 0x80 (form bit), version = 0,
     * DCID = invoking SCID, SCID = invoking DCID.
     */
    fun buildVersionNegotiation(payload: ByteArray): ByteArray? {
        // High bit of byte 0 is the long-header form bit.
        if (payload.isEmpty() || (payload[0].toInt() and 0x80) == 0) return null
        // Minimum: first byte, 4-byte version, DCID length byte, SCID length byte.
        if (payload.size < 7) return null
        val dcidLen = payload[5].toInt() and 0xFF
        // 20 bytes is the QUIC maximum CID length. Example: dcidLen 8 needs at least 15 bytes to
        // reach the SCID length byte.
        if (dcidLen > 20 || payload.size < 6 + dcidLen + 1) return null
        val dcid = payload.copyOfRange(6, 6 + dcidLen)
        val scidOff = 6 + dcidLen
        val scidLen = payload[scidOff].toInt() and 0xFF
        if (scidLen > 20 || payload.size < scidOff + 1 + scidLen) return null
        val scid = payload.copyOfRange(scidOff + 1, scidOff + 1 + scidLen)

        // Example: 8-byte DCID and SCID give 1+4+1+8+1+8 = 23 bytes.
        val out = ByteArray(1 + 4 + 1 + scid.size + 1 + dcid.size)
        var o = 0
        out[o++] = 0x80.toByte()                 // form bit set; remaining bits unused
        o += 4                                   // version = 0
        out[o++] = scid.size.toByte()            // reply DCID = invoking SCID
        scid.copyInto(out, o); o += scid.size
        out[o++] = dcid.size.toByte()            // reply SCID = invoking DCID
        dcid.copyInto(out, o)
        return out
    }
}
