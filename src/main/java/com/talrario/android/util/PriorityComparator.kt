package com.talrario.android.util

import com.talrario.android.service.ServerHealthClient

/**
 * Compares two server addresses by their health priority.
 *
 * Higher priority servers appear first.
 */
class PriorityComparator(
    private val serverHealthClient: ServerHealthClient
) : Comparator<String> {
    /**
     * Sorts in descending priority. Equal priorities give 0, so a stable sort keeps their input
     * order.
     */
    override fun compare(a: String, b: String): Int {
        val pa = serverHealthClient.getPriority(a)
        val pb = serverHealthClient.getPriority(b)
        return pb.compareTo(pa) // higher priority first
    }
}
