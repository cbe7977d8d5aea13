/*
 * Every d, i, w or e call goes through log, which prints to the Android log and appends a
 * timestamped copy to the recent deque that LogHelper reads. The deque is kept within MAX_LINES by
 * dropping its oldest entries.
 */
package com.zalroza.app.helper

import android.util.Log
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 日志：写入 android.util.Log，并在内存中保留最近的日志行供 LogHelper 保存。
 */
object Logger {
    private const val MAX_LINES = 5000

    /** (时间戳毫秒, 日志行) */
    internal val recent = ConcurrentLinkedDeque<Pair<Long, String>>()

    fun d(tag: String, msg: String, module: String = "", throwable: Throwable? = null) = log(Log.DEBUG, tag, msg, module, throwable)

    fun i(tag: String, msg: String, module: String = "", throwable: Throwable? = null) = log(Log.INFO, tag, msg, module, throwable)

    fun w(tag: String, msg: String, module: String = "", throwable: Throwable? = null) = log(Log.WARN, tag, msg, module, throwable)

    fun e(tag: String, msg: String, module: String = "", throwable: Throwable? = null) = log(Log.ERROR, tag, msg, module, throwable)

    private fun log(priority: Int, tag: String, msg: String, module: String, throwable: Throwable?) {
        val text = (if (module.isEmpty()) msg else "[$module] $msg") +
            (throwable?.let { "\n" + Log.getStackTraceString(it) } ?: "")
        Log.println(priority, tag, text)
        // The letter is chosen by the priority's offset from Log.VERBOSE: Log.WARN minus
        // Log.VERBOSE is 3, which picks W, so a stored line reads W/tag: text.
        recent.addLast(System.currentTimeMillis() to "${"VDIWE"[priority - Log.VERBOSE]}/$tag: $text")
        while (recent.size > MAX_LINES) recent.pollFirst()
    }
}
