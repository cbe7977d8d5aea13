/*
 * Keeps the server port in shared preferences and finds a free local port by probing upward from a
 * start port to PORT_MAX.
 */
package com.zalroza.app.helper

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 服务端口配置管理
 */
object ServerConfig {
    const val PREF_KEY_SERVER_PORT = "server_port"
    const val DEFAULT_SERVER_PORT = 60030

    const val PORT_MIN = 4994
    const val PORT_MAX = 60130

    /**
     * 获取当前服务端口（从SharedPreferences读取）
     */
    fun getServerPort(): Int {
        // Any exception while reading preferences yields DEFAULT_SERVER_PORT instead.
        return try {
            SharedPreferenceUtil.getInstance().sharedPreferencesInstance
                .getInt(PREF_KEY_SERVER_PORT, DEFAULT_SERVER_PORT)
        } catch (e: Exception) {
            DEFAULT_SERVER_PORT
        }
    }

    /**
     * 保存服务端口到SharedPreferences
     */
    fun saveServerPort(port: Int) {
        SharedPreferenceUtil.getInstance().put(PREF_KEY_SERVER_PORT, port)
    }

    /**
     * 检查端口是否可用
     */
    fun isPortAvailable(port: Int): Boolean {
        return try {
            val socket = Socket()
            socket.soTimeout = 100
            socket.connect(InetSocketAddress("127.0.0.1", port), 100)
            socket.close()
            false // 端口已被占用
        } catch (e: IOException) {
            true // 端口可用
        }
    }

    /**
     * 从指定端口开始，在PORT_MAX以内查找可用端口
     */
    fun findAvailablePort(startPort: Int = DEFAULT_SERVER_PORT): Int {
        // With the default start of 60030, at most 101 ports are probed; a start above PORT_MAX
        // gives an empty range and returns -1.
        for (port in startPort..PORT_MAX) {
            if (isPortAvailable(port)) {
                return port
            }
        }
        return -1 // 未找到可用端口
    }
}
