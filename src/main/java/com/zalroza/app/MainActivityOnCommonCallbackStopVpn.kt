/*
 * Closes the VPN, shows the component again and empties the peer list, clearing the loading flag
 * only after all of that is done.
 */
package com.zalroza.app

import com.zalroza.app.helper.Logger

internal fun MainActivity.onVpnStopped() {
    closeVpn()
    Logger.d(tag, "VPN关闭完成", MODULE)
    viewModel.showComponent = true
    viewModel.setList(emptyList())
    Logger.d(tag, "停止VPN完成", MODULE)
    viewModel.isLoading = false
}
