/*
 * Wraps a Wi-Fi multicast lock so the app can receive multicast packets while it is held. The lock
 * is created on the first acquire and reused after that, acquired only when not already held, and
 * released only when held.
 */
package com.zalroza.app.helper

import android.content.Context
import android.net.wifi.WifiManager

class MulticastHelper(private val context: Context) {
    private var multicastLock: WifiManager.MulticastLock? = null // 多播锁
    private var wifiManager: WifiManager? // WiFi管理器

    init {
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    fun acquireMulticastLock() {
        if (multicastLock == null) {
            multicastLock = wifiManager?.createMulticastLock("MyAppMulticastLock")
            multicastLock?.setReferenceCounted(true)
        }
        // Checking isHeld first means repeated acquire calls take at most one reference on the
        // reference-counted lock, so a single release frees it.
        if (multicastLock?.isHeld == false) {
            multicastLock?.acquire()
        }
        Logger.d("MulticastHelper", "获取多播锁", "helper")
    }

    fun releaseMulticastLock() {
        if (multicastLock?.isHeld == true) {
            multicastLock?.release()
        }
        Logger.d("MulticastHelper", "释放多播锁", "helper")
    }
}
