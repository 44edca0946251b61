package com.talrario.android.service

import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale

/**
 * Политика DNS для split-tunnel VPN.
 *
 * Разбирает DNS-запросы (QTYPE/QNAME), хранит список доменов для прямого
 * доступа и IPv4-диапазоны (публичные, локальные, принудительно через туннель),
 * вычисляет диапазоны исключения из туннеля, собирает синтетические A-ответы
 * и резолвит имена через системный DNS.
 */
object DnsPolicy {

    /** Тип записи из DNS-заголовка. */
    const val QTYPE_A = 1
    const val QTYPE_AAAA = 28
    const val QTYPE_HTTPS = 65  // SVCB/HTTPS

    /** Домены, которые идут напрямую; совпадение по имени или по суффиксу ".домен". */
    val RU_DIRECT_DOMAINS: List<String> = listOf(
        "", "", "", "", "",
        "yandex.ru", "yandex.com", "yandex.net", "", "yastatic.net",
        "kinopoisk.ru", "", "", "mail.ru", "sberbank.ru",
        "tinkoff.ru", "tbank.ru", "gosuslugi.ru", "", "ozon.ru",
        "wildberries.ru", "avito.ru", "", "megafon.ru", "beeline.ru",
        "", "", "", "more.tv", "premier.one",
        "start.ru", "wink.ru", "kion.ru", "amediateka.ru", "megogo.net",
        "rutube.ru", "smotrim.ru", "russia.tv", "", "match.tv",
        "sportbox.ru", "", "", "",
        "kiro.dev", "kiro.ai",
    )

    /** Публичные IPv4-диапазоны, трафик к которым идёт напрямую (net to prefix). */
    val RU_PUBLIC_RANGES: List<Pair<String, Int>> = listOf(
        "" to 9,
        "" to 11,
        "" to 10,
        "46.0.0.0" to 10,
        "" to 10,
        "" to 14,
        "" to 11,
        "" to 11,
        "78.0.0.0" to 10,
        "" to 13,
        "" to 10,
        "" to 10,
        "83.0.0.0" to 10,
        "85.0.0.0" to 10,
        "" to 11,
        "89.0.0.0" to 10,
        "" to 10,
        "" to 10,
        "92.0.0.0" to 10,
        "93.0.0.0" to 10,
        "94.0.0.0" to 10,
        "95.0.0.0" to 10,
        "" to 10,
        "" to 10,
        "" to 10,
        "" to 10,
        "" to 13,
        "" to 13,
        "" to 12,
        "" to 12,
        "" to 14,
        "" to 14,
        "" to 10,
        "" to 10,
        "" to 10,
        "" to 10,
        "" to 10,
        "" to 10,
    )

    /**
     * Диапазоны, которые всегда идут через туннель: они вырезаются из
     * TUNNEL_EXCLUDE_RANGES и не считаются русскими в isRussianIpv4.
     */
    val CLOUD_FORCE_TUNNEL_RANGES: List<Pair<String, Int>> = listOf(
        "" to 16,
        "" to 19,
        "" to 18,
        "" to 16,
        "" to 17,
        "" to 20,
        "" to 18,
    )

    /** true, если адрес попадает в CLOUD_FORCE_TUNNEL_RANGES. */
    fun isCloudForceTunnel(ip: String): Boolean {
        val in_ = ipv4ToLong(ip) ?: return false
        for ((net, prefix) in CLOUD_FORCE_TUNNEL_RANGES) {
            val nLong = ipv4ToLong(net) ?: continue
            val mask: Long = if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFF_FFFFL
            if ((in_ and mask) == (nLong and mask)) return true
        }
        return false
    }

    /** Локальные IPv4-диапазоны. */
    val LOCAL_RANGES: List<Pair<String, Int>> = listOf(
        "10.0.0.0" to 8,
        "" to 12,
        "" to 16,
        "" to 16,
    )

    /** Диапазоны исключения из туннеля: публичные + локальные, за вычетом CLOUD_FORCE_TUNNEL_RANGES. */
    val TUNNEL_EXCLUDE_RANGES: List<Pair<String, Int>> =
        subtractRanges(
            RU_PUBLIC_RANGES + LOCAL_RANGES + listOf("" to 8),
            CLOUD_FORCE_TUNNEL_RANGES,
        )

    /**
     * Извлекает QTYPE из DNS-заголовка запроса.
     * Формат: 12-байтный заголовок + QNAME (метки с длиной + 0-байт-терминатор)
     * + QTYPE (2 байта) + QCLASS (2 байта).
     *
     * @return QTYPE в виде int, или -1 если парсинг не удался (malformed / truncated).
     */
    fun qtype(message: ByteArray): Int {
        val end = questionEnd(message) ?: return -1
        // QTYPE - 2 байта перед QCLASS в самом конце.
        return ((message[end - 4].toInt() and 0xFF) shl 8) or (message[end - 3].toInt() and 0xFF)
    }

    /**
     * Возвращает QNAME в нижнем регистре без завершающей точки.
     * Компрессия (указатель 0xC0) в QNAME запроса не поддерживается.
     */
    fun qname(message: ByteArray): String? {
        // Минимум: 12 байт заголовка + 1 байт терминатора QNAME + 4 байта QTYPE/QCLASS = 17 байт.
        if (message.size < 17) return null
        val parts = ArrayList<String>(4)
        var i = 12
        while (i < message.size) {
            val len = message[i].toInt() and 0xFF
            if (len == 0) { i++; break }
            if (len >= 0xC0) return null  // pointer в QNAME запроса = malformed
            if (i + 1 + len > message.size) return null
            parts.add(String(message, i + 1, len, Charsets.US_ASCII))
            i += 1 + len
        }
        if (i + 4 > message.size) return null
        return parts.joinToString(".").lowercase(Locale.ROOT).ifEmpty { null }
    }

    /**
     * Возвращает индекс сразу после секции вопроса (QNAME+QTYPE+QCLASS)
     * или null, если запрос malformed.
     */
    private fun questionEnd(query: ByteArray): Int? {
        var i = 12
        if (query.size < 17) return null
        while (i < query.size) {
            val len = query[i].toInt() and 0xFF
            if (len == 0) { i++; break }
            if (len >= 0xC0) return null
            i += 1 + len
        }
        i += 4  // QTYPE + QCLASS
        if (i > query.size) return null
        return i
    }

    /** Проверяет, совпадает ли имя с доменом из RU_DIRECT_DOMAINS или является его поддоменом. */
    fun isRuDirectDomain(name: String): Boolean {
        val n = name.trim().trimEnd('.').lowercase(Locale.ROOT)
        if (n.isEmpty()) return false
        return RU_DIRECT_DOMAINS.any { n == it || n.endsWith(".$it") }
    }

    fun ipv4ToLong(ip: String): Long? {
        val parts = ip.split('.')
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            val n = p.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            v = (v shl 8) or n.toLong()
        }
        return v
    }

    private fun inRanges(ip: String, ranges: List<Pair<String, Int>>): Boolean {
        val in_ = ipv4ToLong(ip) ?: return false
        for ((net, prefix) in ranges) {
            val nLong = ipv4ToLong(net) ?: continue
            val mask: Long = if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFF_FFFFL
            if ((in_ and mask) == (nLong and mask)) return true
        }
        return false
    }

    /** true — адрес из RU_PUBLIC_RANGES и не из CLOUD_FORCE_TUNNEL_RANGES. */
    fun isRussianIpv4(ip: String): Boolean = inRanges(ip, RU_PUBLIC_RANGES)
            && !isCloudForceTunnel(ip)

    fun isLocalIpv4(ip: String): Boolean = inRanges(ip, LOCAL_RANGES)

    // ------------------------------------------------------------------
    // CIDR flattening
    // ------------------------------------------------------------------

    private fun longToIpv4(v: Long): String =
        "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

    /** CIDR → закрытый диапазон uint32 [start, end_inclusive]. */
    private fun toInterval(cidr: Pair<String, Int>): LongArray? {
        val netLong = ipv4ToLong(cidr.first) ?: return null
        if (cidr.second !in 0..32) return null
        val mask: Long = if (cidr.second == 0) 0L
            else (-1L shl (32 - cidr.second)) and 0xFFFF_FFFFL
        val start = netLong and mask
        val end = start or (mask.inv() and 0xFFFF_FFFFL)
        return longArrayOf(start, end)
    }

    /**
     * Вычитает диапазоны `holes` из `base`, возвращает список CIDR.
     * base сливается в отсортированные интервалы, из них вырезаются holes,
     * остатки разбиваются на выровненные CIDR-блоки.
     */
    fun subtractRanges(
        base: List<Pair<String, Int>>,
        holes: List<Pair<String, Int>>,
    ): List<Pair<String, Int>> {
        // 1) Сводим base в merged interval-list.
        val baseIntervals = base.mapNotNull { toInterval(it) }.sortedWith(
            Comparator { a, b -> if (a[0] != b[0]) a[0].compareTo(b[0]) else a[1].compareTo(b[1]) }
        )
        val merged = ArrayList<LongArray>()
        for (iv in baseIntervals) {
            val last = merged.lastOrNull()
            if (last == null || iv[0] > last[1] + 1L) {
                merged.add(longArrayOf(iv[0], iv[1]))
            } else if (iv[1] > last[1]) {
                last[1] = iv[1]
            }
        }

        // 2) Вычитаем каждый hole.
        var current = merged
        for (holeCidr in holes) {
            val hole = toInterval(holeCidr) ?: continue
            val next = ArrayList<LongArray>(current.size + 2)
            for (r in current) {
                // hole целиком справа / слева: r целиком в next.
                if (hole[1] < r[0] || hole[0] > r[1]) {
                    next.add(r)
                    continue
                }
                // Левый остаток.
                if (r[0] < hole[0]) next.add(longArrayOf(r[0], hole[0] - 1L))
                // Правый остаток.
                if (r[1] > hole[1]) next.add(longArrayOf(hole[1] + 1L, r[1]))
            }
            current = next
        }

        // 3) Каждый остаток → наибольшие выровненные CIDR-блоки.
        val result = ArrayList<Pair<String, Int>>()
        for (r in current) {
            var cur = r[0]
            val end = r[1]
            while (cur <= end) {
                val maxBlock = if (cur == 0L) 32
                    else (java.lang.Long.numberOfTrailingZeros(cur)).coerceAtMost(32)
                var hostBits = 0
                while (hostBits < maxBlock && hostBits < 32 &&
                       (1L shl (hostBits + 1)) <= (end - cur + 1L)) hostBits++
                result.add(longToIpv4(cur) to (32 - hostBits))
                cur += 1L shl hostBits
            }
        }
        return result
    }

    /**
     * Набор CIDR в виде отсортированных непересекающихся диапазонов uint32;
     * contains() ищет адрес бинарным поиском.
     */
    class CidrSet(
        private val starts: LongArray,
        private val ends: LongArray,
    ) {
        val size: Int get() = starts.size
        fun contains(ip: String): Boolean {
            val v = ipv4ToLong(ip) ?: return false
            // Binary search на starts + verify end.
            var lo = 0; var hi = starts.size - 1; var idx = -1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                if (starts[mid] <= v) { idx = mid; lo = mid + 1 } else hi = mid - 1
            }
            return idx >= 0 && v <= ends[idx]
        }
    }

    fun compileCidrs(cidrs: List<String>): CidrSet {
        val intervals = ArrayList<LongArray>(cidrs.size)
        for (c in cidrs) {
            val parts = c.split('/')
            if (parts.size != 2) continue
            val net = ipv4ToLong(parts[0]) ?: continue
            val prefix = parts[1].toIntOrNull() ?: continue
            if (prefix !in 0..32) continue
            val mask: Long = if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFF_FFFFL
            val start = net and mask
            val end = start or (mask.inv() and 0xFFFF_FFFFL)
            intervals.add(longArrayOf(start, end))
        }
        // Сортировка по началу + слияние пересекающихся и смежных интервалов.
        intervals.sortWith { a, b -> a[0].compareTo(b[0]) }
        val starts = LongArray(intervals.size)
        val ends = LongArray(intervals.size)
        var count = 0
        for (iv in intervals) {
            if (count > 0 && iv[0] <= ends[count - 1] + 1L) {
                if (iv[1] > ends[count - 1]) ends[count - 1] = iv[1]
            } else {
                starts[count] = iv[0]; ends[count] = iv[1]; count++
            }
        }
        return CidrSet(starts.copyOf(count), ends.copyOf(count))
    }

    // ------------------------------------------------------------------
    // Синтетические A-ответы + резолв через системный DNS
    // ------------------------------------------------------------------

    /** Синтетический ответ на A-запрос с заданными IP. */
    fun buildAResponse(query: ByteArray, ips: List<ByteArray>, ttlSeconds: Int = 60): ByteArray? {
        val end = questionEnd(query) ?: return null
        if (ips.isEmpty()) return null
        // Каждый адрес должен быть 4 байта (IPv4).
        if (ips.any { it.size != 4 }) return null
        val out = ByteArrayOutputStream(query.size + ips.size * 16)
        out.write(query[0].toInt()); out.write(query[1].toInt())       // ID
        out.write(0x81); out.write(0x80)                                // flags: QR=1, RD=1, RA=1
        out.write(query[4].toInt()); out.write(query[5].toInt())        // QDCOUNT
        out.write(ips.size shr 8 and 0xFF); out.write(ips.size and 0xFF) // ANCOUNT
        out.write(0); out.write(0)                                       // NSCOUNT
        out.write(0); out.write(0)                                       // ARCOUNT
        out.write(query, 12, end - 12)                                  // question section verbatim
        val ttl = ttlSeconds.toLong() and 0xFFFF_FFFFL                  // TTL как uint32
        for (ip in ips) {
            out.write(0xC0); out.write(0x0C)                            // NAME: pointer к QNAME
            out.write(0); out.write(1)                                  // TYPE A
            out.write(0); out.write(1)                                  // CLASS IN
            out.write(((ttl shr 24) and 0xFF).toInt())                   // TTL uint32 BE
            out.write((ttl shr 16 and 0xFF).toInt())
            out.write((ttl shr 8 and 0xFF).toInt())
            out.write((ttl and 0xFF).toInt())
            out.write(0); out.write(4)                                  // RDLENGTH 4
            out.write(ip)
        }
        return out.toByteArray()
    }

    /**
     * Резолвит имя через системный DNS и возвращает IPv4-адреса.
     * Пустой список при ошибке, прерывании или таймауте.
     */
    fun resolveViaSystem(name: String): List<ByteArray> {
        // Резолв в отдельном daemon-потоке с таймаутом, чтобы не блокировать вызывающий поток.
        var result: List<ByteArray> = emptyList()
        val t = Thread {
            result = try {
                InetAddress.getAllByName(name)
                    .filterIsInstance<Inet4Address>()
                    .map { it.address }
            } catch (e: Exception) {
                emptyList()
            }
        }.apply { isDaemon = true; start() }
        try {
            t.join(LOCAL_RESOLVE_TIMEOUT_MS)
        } catch (e: InterruptedException) {
            return emptyList()
        }
        if (t.isAlive) return emptyList()
        return result
    }

    private const val LOCAL_RESOLVE_TIMEOUT_MS = 3000L
}
