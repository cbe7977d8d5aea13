/*
 * Tracks whether the native upload client has been created with Fsvpn.newClient, and creates it
 * lazily against a database under the app cache directory. One volatile flag is shared by all
 * three methods. markClientCleared resets the flag, so the next ensureUploadClient call runs
 * newClient again. logUploadDiagnostics puts that flag, the local file's state and the core state
 * into a single log line.
 */
package com.zalroza.app.helper

import android.content.Context
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.FsVPNService
import java.io.File

object FsvpnClientHelper {
    private const val TAG = "FSVPN_DEBUG"
    private const val MODULE = "upload"

    @Volatile
    private var uploadClientReady = false

    /**
     * Only resets the readiness flag. Nothing is closed here, but the next ensureUploadClient call
     * will run newClient again.
     */
    fun markClientCleared(reason: String) {
        uploadClientReady = false
        Logger.w(TAG, "[上传客户端] 已失效: $reason（Close 后需重新 newClient）", MODULE)
    }

    /**
     * 初始化本地上传客户端数据库（LocalTasks/client.db）；已就绪时直接返回 true。
     */
    fun ensureUploadClient(context: Context, reason: String): Boolean {
        // Once a newClient call has succeeded, later calls return true here without building the
        // path or touching the native client.
        if (uploadClientReady) {
            Logger.d(TAG, "[上传客户端] 已就绪, reason=$reason", MODULE)
            return true
        }
        // The database always lives at cacheDir/LocalTasks/client.db of the application context,
        // so every retry reuses the same path.
        val localTasksDir = context.applicationContext.cacheDir.absolutePath + "/LocalTasks"
        val taskDbPath = "$localTasksDir/client.db"
        return try {
            Logger.i(TAG, "[上传客户端] 重新初始化 newClient, reason=$reason, db=$taskDbPath", MODULE)
            Fsvpn.newClient(taskDbPath)
            // The flag is set only after newClient returns without throwing. On an exception it
            // stays false and the method returns false, so the next call tries again.
            uploadClientReady = true
            Logger.i(TAG, "[上传客户端] newClient 成功", MODULE)
            true
        } catch (e: Exception) {
            Logger.e(TAG, "[上传客户端] newClient 失败, reason=$reason", MODULE, e)
            false
        }
    }

    fun logUploadDiagnostics(
        context: Context,
        endpoint: String,
        targetName: String,
        fileName: String,
        localPath: String?,
    ) {
        // A null localPath gives exists=false and size=-1, and the diagnostic line is still
        // written.
        val file = localPath?.let { File(it) }
        val exists = file?.exists() == true
        val size = if (exists) file!!.length() else -1L
        val coreRunning = FsVPNService.isCoreRunning()
        // getLocalTasks is called only while the core reports running. Anything it throws is
        // turned into a FAIL text with the message, and only the JSON length is logged on success.
        val tasksProbe = if (coreRunning) {
            runCatching {
                val json = Fsvpn.getLocalTasks("{}")
                "ok len=${json.length}"
            }.fold(onSuccess = { it }, onFailure = { "FAIL: ${it.message}" })
        } else {
            "skipped core not running"
        }
        Logger.i(
            TAG,
            "[上传诊断] target=$targetName endpoint=$endpoint file=$fileName path=$localPath " +
                "exists=$exists size=$size uploadClientReady=$uploadClientReady " +
                "javaConnected=${FsVPNService.isConnected} coreRunning=$coreRunning " +
                "tasksProbe=$tasksProbe thread=${Thread.currentThread().name}",
            MODULE,
        )
    }
}
