/*
 * Shows a short toast from the main activity reporting a failed login.
 */
package com.zalroza.app

import android.widget.Toast

internal fun MainActivity.showLoginFailedToast() {
    Toast.makeText(this, "登录失败，请检查网络", Toast.LENGTH_SHORT).show()
}
