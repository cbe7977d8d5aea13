/*
 * Closes the VPN through the activity, then clears the loading flag.
 */
package com.zalroza.app

private fun closeVpnAndStopLoading(activity: MainActivity) {
    activity.closeVpn()
    activity.viewModel.setLoading(false)
}
