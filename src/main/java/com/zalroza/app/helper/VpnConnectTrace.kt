package com.zalroza.app.helper

/**
 * 连接阶段耗时打点，便于在 adb logcat 中按 [连接耗时] 过滤。
 * 过滤：adb logcat -s FSVPN_DEBUG:D
 */
object VpnConnectTrace {
    private const val TAG = "FSVPN_DEBUG"
    private const val MODULE = "connect"

    fun mark(phase: String) {
        // The thread name shows which thread each phase ran on.
        Logger.i(TAG, "[连接耗时] $phase thread=${Thread.currentThread().name}", MODULE)
    }
}
