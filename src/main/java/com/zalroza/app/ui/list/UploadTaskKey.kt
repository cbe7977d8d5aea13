/*
 * Keys a task by its id, falling back to relativePath when id is null.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.net.UploadTask

object UploadTaskKey : (UploadTask) -> Any {
    override fun invoke(task: UploadTask): Any = task.id ?: task.relativePath
}
