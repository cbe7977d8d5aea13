/*
 * Parses a JSON array of upload tasks with Gson and returns an empty list when the result is null
 * or parsing throws.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.helper.Logger
import com.zalroza.app.net.UploadTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

suspend fun parseUploadTasks(taskJsonString: String): List<UploadTask> {
    return try {
        // The anonymous TypeToken subclass keeps the generic List<UploadTask> type, which Gson
        // needs to build UploadTask elements.
        val type = object : TypeToken<List<UploadTask>>() {}.type
        Gson().fromJson<List<UploadTask>>(taskJsonString, type) ?: emptyList()
    } catch (e: Exception) {
        // The error is logged and treated as no tasks, so callers see bad JSON and an empty array
        // alike.
        Logger.e("ListScreen", "解析JSON失败", "ui", e)
        emptyList()
    }
}
