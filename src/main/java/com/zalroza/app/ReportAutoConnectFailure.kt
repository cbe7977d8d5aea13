/*
 * Clears the loading flag, then shows a short auto-connect failure toast.
 */
package com.zalroza.app

import android.widget.Toast

private fun reportAutoConnectFailure(activity: MainActivity) {
    activity.viewModel.setLoading(false)
    Toast.makeText(activity, "自动连接失败", Toast.LENGTH_SHORT).show()
}
