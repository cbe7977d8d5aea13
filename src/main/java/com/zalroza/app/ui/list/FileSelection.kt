/*
 * Supports picking files and sending them to a peer. SelectedFile.fromUri reads a name and size
 * from a file path or from a content provider. FileTypeSelectionDialog and FileSelectionSheet let
 * the user choose a type and review up to 20 files, reporting actions through callbacks.
 * batchUploadFiles then copies each file into the cache and hands the copy to Fsvpn.uploadFile,
 * returning one UploadResult per file in input order.
 */
package com.zalroza.app.ui.list

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.FsvpnClientHelper
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.UploadStateHolder
import com.zalroza.app.ui.entity.DetailEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** 选中待发送的文件 */
data class SelectedFile(val uri: Uri, val name: String, val size: Long) {
    companion object {
        fun fromUri(context: Context, uri: Uri): SelectedFile? {
            // For file URIs the path is checked on disk: a null path, or one that is not a regular
            // file, gives null.
            if (uri.scheme == "file") {
                val file = File(uri.path ?: return null)
                return if (file.isFile) SelectedFile(uri, file.name, file.length()) else null
            }
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the provider has no display-name column,
                    // while a missing size column only yields a size of -1.
                    val name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    return SelectedFile(uri, name, if (sizeIndex >= 0) cursor.getLong(sizeIndex) else -1L)
                }
            }
            // Reached when the query returns no cursor or an empty one.
            return null
        }
    }
}

data class UploadResult(val file: SelectedFile, val success: Boolean, val error: String? = null)

@Composable
fun FileTypeSelectionDialog(onDismiss: () -> Unit, onTypeSelected: (FileType) -> Unit) {
    /**
     * There is no confirm button; choosing a row only calls onTypeSelected, so closing the dialog
     * is left to the caller.
     */
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择文件类型") },
        text = {
            Column {
                FileType.values().forEach { type ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onTypeSelected(type) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(type.icon, contentDescription = null)
                        Text(type.label, modifier = Modifier.padding(start = 12.dp))
                    }
                }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileSelectionSheet(
    selectedFiles: List<SelectedFile>,
    onRemoveFile: (SelectedFile) -> Unit,
    onClearAll: () -> Unit,
    onAddMore: () -> Unit,
    onStartTransfer: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("已选择 ${selectedFiles.size} 个文件（最多20个）")
            // A weight with fill set to false lets the list shrink to fit its rows but give up
            // space, so the buttons stay on the sheet.
            LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                items(selectedFiles) { file ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${file.name}  ${formatFileSize(file.size)}", modifier = Modifier.weight(1f))
                        IconButton(onClick = { onRemoveFile(file) }) {
                            Icon(Icons.Default.Close, contentDescription = "移除 ${file.name}")
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onClearAll) { Text("清空") }
                // The 20-file cap is enforced here only by disabling Add more once 20 files are
                // listed.
                TextButton(onClick = onAddMore, enabled = selectedFiles.size < 20) { Text("添加更多") }
                Button(onClick = onStartTransfer, enabled = selectedFiles.isNotEmpty()) { Text("开始传输") }
            }
        }
    }
}

/**
 * 把每个文件复制到缓存目录，再交给核心发往目标节点的端点；每个文件一个结果。
 */
suspend fun batchUploadFiles(
    context: Context,
    files: List<SelectedFile>,
    entity: DetailEntity,
    onProgress: (Int, Int, String) -> Unit,
): List<UploadResult> = withContext(Dispatchers.IO) {
    // Each copy goes to cache/upload under the file's own name, so two selected files with the
    // same name are written to the same copy path.
    val dir = File(context.cacheDir, "upload").apply { mkdirs() }
    FsvpnClientHelper.ensureUploadClient(context, "批量上传")
    // beginUpload runs only after ensureUploadClient succeeds, and the finally block below always
    // pairs it with endUpload, even when a file fails.
    UploadStateHolder.beginUpload()
    try {
        files.mapIndexed { index, file ->
            onProgress(index + 1, files.size, file.name)
            val copy = File(dir, file.name)
            try {
                val input = context.contentResolver.openInputStream(file.uri) ?: throw IllegalStateException("无法读取文件: ${file.name}")
                input.use { source -> copy.outputStream().use { source.copyTo(it) } }
                FsvpnClientHelper.logUploadDiagnostics(context, entity.endpoint, entity.name, file.name, copy.absolutePath)
                Fsvpn.uploadFile(copy.absolutePath, entity.endpoint)
                UploadResult(file, true)
            } catch (e: Exception) {
                Logger.e("ManageScreen", "上传失败: ${file.name}", "ui", e)
                UploadResult(file, false, e.message)
            }
        }
    } finally {
        UploadStateHolder.endUpload()
    }
}
