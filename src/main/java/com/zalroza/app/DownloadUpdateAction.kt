/*
 * Builds the update dialog's confirm handler, which downloads and installs the update only when a
 * URL exists and closes the dialog either way.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState

import com.zalroza.app.net.VersionEntity
import com.zalroza.app.ui.settings.downloadAndInstall

internal fun downloadUpdateAction(
    activity: MainActivity,
    showUpdateDialog: MutableState<Boolean>,
    vUpdate: VersionEntity
): () -> Unit = {
    vUpdate.url?.run {
        downloadAndInstall(activity, this, "update.apk")
    }

    showUpdateDialog.value = false
}
