/*
 * Writes the log lines that Logger keeps in memory from the last given number of minutes to a
 * timestamp-named text file under the public Downloads directory, and returns that file, or null
 * on any failure.
 */
package com.zalroza.app.helper

import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把最近几分钟的应用日志保存到 Downloads/fsvpn_logs 下的文件。
 */
object LogHelper {
    fun saveLogcatLastNMinutes(minutes: Int = 10): File? {
        // For the default 10 minutes this is now minus 600000 ms; only entries at or after that
        // timestamp are written.
        val since = System.currentTimeMillis() - minutes * 60_000L
        val format = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())
        return try {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "fsvpn_logs")
            dir.mkdirs()
            val name = "log_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".txt"
            File(dir, name).also { file ->
                file.writeText(Logger.recent.filter { it.first >= since }
                    .joinToString("") { "${format.format(Date(it.first))} ${it.second}\n" })
                Logger.i("LogHelper", "日志已保存: ${file.absolutePath}", "helper")
            }
        } catch (e: Exception) {
            Logger.e("LogHelper", "保存日志失败", "helper", e)
            null
        }
    }
}
