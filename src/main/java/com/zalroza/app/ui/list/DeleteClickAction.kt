/*
 * Binds one upload task to a delete callback as a no-argument click action.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.net.UploadTask

class DeleteClickAction(
    private val onDeleteClicked: (UploadTask) -> Unit,
    private val task: UploadTask
) : () -> Unit {
    override fun invoke() = onDeleteClicked(task)
}
