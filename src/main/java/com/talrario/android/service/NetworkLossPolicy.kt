package com.talrario.android.service

/**
 * Чистая логика решений об обрыве/появлении сетевого handle.
 */
object NetworkLossPolicy {

    const val UNBOUND = -1L

    /**
     * Список реально привязанных handle-ов (основной, затем bypass), без [UNBOUND].
     * Пустой список означает "ни одна сеть ещё не привязана".
     */
    fun boundHandles(mainBoundId: Long, bypassBoundId: Long): List<Long> =
        listOf(mainBoundId, bypassBoundId).filter { it != UNBOUND }

    /**
     * Решает, значимо ли исчезновение [lostHandle].
     *
     * - Если [boundHandles] пуст — любое исчезновение значимо.
     * - Иначе значимо только если [lostHandle] — один из привязанных.
     */
    fun isRelevantLoss(lostHandle: Long, boundHandles: List<Long>): Boolean =
        boundHandles.isEmpty() || lostHandle in boundHandles

    /**
     * Решает, нужно ли дёргать reconnect при появлении сети [appearedHandle].
     *
     * - Туннель ещё не привязан ([tunBoundId] == [UNBOUND]) — да.
     * - Появилась ровно сеть [tunBoundId] — да.
     * - Иначе — только если привязанная сеть уже не жива ([boundNetworkAlive] == false).
     */
    fun shouldReconnectOnAppearance(tunBoundId: Long, appearedHandle: Long, boundNetworkAlive: Boolean): Boolean {
        // Before the tunnel is bound there is no network to keep, so any new one is worth a
        // reconnect.
        if (tunBoundId == UNBOUND) return true
        if (appearedHandle == tunBoundId) return true
        // Another network appearing while the bound one is alive is ignored to avoid needless
        // reconnects.
        return !boundNetworkAlive
    }
}
