/*
 * Second task callback that accepts any task and performs no action.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.net.UploadTask

object PreviewTaskAction2 : (UploadTask) -> Unit {
    override fun invoke(task: UploadTask) {}
}
