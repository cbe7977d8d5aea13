/*
 * Holds a connection generation counter, a connecting flag and the time the connection came up.
 * beginConnect bumps the generation and then fires onBeginConnect. Work that captured an earlier
 * generation compares it with isSameSession to notice a newer attempt.
 */
package com.zalroza.app.helper

/** VPN 会话代次与连接状态 */
object VpnSession {
    @Volatile
    var generation: Int = 0
        private set

    @Volatile
    var isConnecting = false

    /** 连接建立时刻，用于判断是否处于稳定期 */
    @Volatile
    private var connectedAtMs: Long = 0L

    private const val ROUTE_CHANGE_STABILIZATION_MS = 15_000L

    /** 每次发起连接时递增代次，并返回新代次 */
    fun beginConnect(): Int {
        generation++
        onBeginConnect?.invoke()
        return generation
    }

    fun markConnected() {
        connectedAtMs = System.currentTimeMillis()
    }

    fun markDisconnected() {
        connectedAtMs = 0L
    }

    /** 连接建立后 15 秒内返回 true */
    fun isWithinStabilizationWindow(): Boolean {
        val at = connectedAtMs
        // Zero means no connection is marked, so no window applies. For example, 10,000 ms after
        // markConnected this returns true, and at 15,000 ms it returns false.
        if (at <= 0L) return false
        return System.currentTimeMillis() - at < ROUTE_CHANGE_STABILIZATION_MS
    }

    fun isSameSession(sessionAtStart: Int): Boolean = sessionAtStart == generation

    /** 在递增 generation 后调用 */
    var onBeginConnect: (() -> Unit)? = null
}
