/*
 * Uploads the chosen files to the pending entity and logs per-file progress, then shows a toast
 * with how many succeeded and failed. Any exception, including a missing entity, is logged and
 * reported in a short toast. Either way, the selected URIs and the pending name are reset
 * afterwards.
 */
package com.zalroza.app.ui.manage

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalroza.app.helper.Logger
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.list.batchUploadFiles
import com.zalroza.app.ui.list.SelectedFile

internal class ManageScreenUploadAction(
    private val context: Context,
    private val selectedFiles: List<SelectedFile>,
    private val pendingEntity: DetailEntity?,
    private val selectedFileUris: MutableState<List<String>>,
    private val pendingEntityName: MutableState<String?>
) {
    suspend operator fun invoke() {
        try {
            // A null entity becomes an exception, so it takes the same error path as a failed
            // upload.
            val entity = pendingEntity ?: throw IllegalArgumentException("Required value was null.")
            val results = batchUploadFiles(
                context = context,
                files = selectedFiles,
                entity = entity,
                onProgress = { current, total, fileName ->
                    Logger.d("ManageScreen", "上传进度: $current/$total - $fileName", "ui")
                }
            )

            val successCount = results.count { it.success }
            // For example, 5 results with 3 successes give failCount 2, and the message lists both
            // counts. With no failures, the failure part is left out.
            val failCount = results.size - successCount

            android.widget.Toast.makeText(
                context,
                "上传完成: 成功 $successCount 个" + if (failCount > 0) "，失败 $failCount 个" else "",
                android.widget.Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Logger.e("ManageScreen", "批量上传异常", "ui", e)
            android.widget.Toast.makeText(
                context,
                "上传失败: ${e.message}",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        } finally {
            // Selection is cleared whether the upload succeeded or not
            selectedFileUris.value = emptyList()
            pendingEntityName.value = null
        }
    }
}
