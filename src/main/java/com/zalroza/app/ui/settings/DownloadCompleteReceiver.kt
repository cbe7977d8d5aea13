/*
 * Waits for DownloadManager's completion broadcast for one download id, then unregisters itself
 * and installs the named file; the shared AtomicBoolean turns any later broadcast into a no-op.
 */
package com.zalroza.app.ui.settings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.zalroza.app.helper.Logger

import java.util.concurrent.atomic.AtomicBoolean

internal class DownloadCompleteReceiver(
    private val isReceiverUnregistered: AtomicBoolean,
    private val downloadId: Long,
    private val context: Context,
    private val fileName: String
) : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent?) {
        if (isReceiverUnregistered.get()) return
        // A null intent gives null and a missing extra gives -1, so only a matching id goes on.
        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id != null && id == downloadId) {
            isReceiverUnregistered.set(true)
            try {
                context.unregisterReceiver(this)
            } catch (e: Exception) {
                Logger.e("SettingsScreen", "注销接收器失败", "ui", e)
            }
            installApk(context, fileName)
        }
    }
}
