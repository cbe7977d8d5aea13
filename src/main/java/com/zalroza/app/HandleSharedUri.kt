/*
 * When a shared URI is present, logs it and moves to the Manage route via pageTo.
 */
package com.zalroza.app

import android.net.Uri
import androidx.compose.runtime.State
import com.zalroza.app.helper.Logger

fun MainActivity.handleSharedUri(sharedUri: State<Uri?>) {
    // A null URI does nothing.
    if (sharedUri.value != null) {
        Logger.d(tag, "收到URI", MODULE)
        this.pageTo(1, navController, Manage.route)
    }
}
