/*
 * Clears the loading flag, then shows a short toast reporting that disconnecting failed.
 */
package com.zalroza.app

import android.widget.Toast

private fun MainActivity.onDisconnectFailed() {
    viewModel.isLoading = false
    Toast.makeText(this, "断开连接失败", Toast.LENGTH_SHORT).show()
}
