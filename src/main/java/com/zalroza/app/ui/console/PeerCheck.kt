/*
 * Asks the activity for its peer and discards the result, doing nothing when the activity is null.
 */
package com.zalroza.app.ui.console

import com.zalroza.app.MainActivity

/**
 * 对端检查
 */
suspend fun peerCheck(activity: MainActivity?) {
    activity?.getPeer()
}
