/*
 * Builds the per-index row content for a lazy list of upload tasks, wiring each row's delete,
 * pause and resume callbacks to Fsvpn calls for that task.
 */
package com.zalroza.app.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.net.UploadTask

class ListScreenItemContent(
    private val items: List<UploadTask>
) {
    /**
     * The index must be valid for items, and the task is read by index each time the row is
     * composed.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val task = items[index]
        UploadTaskItem(
            task = task,
            onDeleteClicked = {
                try {
                    // Each callback catches any Exception and only prints its stack trace, so a
                    // failed call is not rethrown to the UI.
                    Fsvpn.deleteTask(task.serverIp, task.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            onPauseClicked = {
                try {
                    // Pause passes only the task id, while delete and resume also pass the task's
                    // serverIp.
                    Fsvpn.pauseLocalTask(task.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            onResumeClicked = {
                try {
                    Fsvpn.resumeLocalTask(task.serverIp, task.id)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        )
    }
}
