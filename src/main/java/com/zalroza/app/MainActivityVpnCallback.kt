/*
 * Callback for a Boolean activity result; its handler takes no action on the result.
 */
package com.zalroza.app

import androidx.activity.result.ActivityResultCallback

private object MainActivityVpnCallback : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {
    }
}
