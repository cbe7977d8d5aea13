/*
 * Logs this peer in through TestApi; any exception is logged, and the failure toast is shown on
 * the main thread.
 */
package com.zalroza.app

import com.zalroza.app.helper.Logger
import com.zalroza.app.net.TestApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.loginPeer() {
    try {
        TestApi.loginPeer(this)
    } catch (e: Exception) {
        Logger.e(tag, "登录失败", MODULE, e)
        withContext(Dispatchers.Main) {
            showLoginFailedToast()
        }
    }
}
