/*
 * Shares a volatile running flag and a mutex; reset clears only the flag.
 */
package com.zalroza.app.helper

import kotlinx.coroutines.sync.Mutex

/** 文件服务器运行状态 */
object ServerStateHolder {
    @Volatile
    var isServerRunning = false

    val serverMutex = Mutex()

    fun reset() {
        isServerRunning = false
    }
}
