/*
 * Shows the device list from MainViewModel, refreshes it from TestApi peers with pings, and runs a
 * flow for sending files to one device and for renaming this device. The send flow runs through
 * shared state: the type dialog records a FileType, an effect opens the multi-document picker, and
 * picked URIs are merged into a saved list. The selection sheet then opens for the entity named in
 * pendingEntityName, and its start action runs ManageScreenUploadAction. The refresh effect is
 * keyed on the view model's count, and a rename dialog appears while isEnabled is set and the user
 * is logged in.
 */
package com.zalroza.app.ui.manage

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zalroza.app.MainActivity
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.helper.Logger
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.mapPeerStatus
import com.zalroza.app.ui.list.FileSelectionSheet
import com.zalroza.app.ui.list.FileType
import com.zalroza.app.ui.list.FileTypeSelectionDialog
import com.zalroza.app.ui.list.SelectedFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun ManageScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val activity = context as? MainActivity
    val scope = rememberCoroutineScope()

    val refreshTrigger by viewModel.count.observeAsState(0)
    // Read from viewModel.list.value during composition instead of being observed, so this
    // snapshot is only re-read when something else recomposes the screen.
    val deviceList = viewModel.list.value
    val isEnabled by viewModel.isEnabled.observeAsState(false)

    // Held in rememberSaveable as URI strings, like pendingEntityName, so the selection and its
    // target survive recreation; the flags kept with plain remember are reset instead.
    val selectedFileUrisState = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    var selectedFileUris by selectedFileUrisState
    var showFileSelectionSheet by remember { mutableStateOf(false) }
    val showFileTypeDialogState = remember { mutableStateOf(false) }
    var showFileTypeDialog by showFileTypeDialogState
    val pendingEntityNameState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingEntityName by pendingEntityNameState
    var selectedFileType by remember { mutableStateOf<FileType?>(null) }

    var isAddingMore by remember { mutableStateOf(false) }

    // Rebuilt on every recomposition; any URI whose parse or lookup throws is dropped, so this
    // list can be shorter than selectedFileUris.
    val selectedFiles = selectedFileUris.mapNotNull {
        try {
            SelectedFile.fromUri(context, Uri.parse(it))
        } catch (e: Exception) {
            null
        }
    }

    val multiFilePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            val newUris = uris.map { it.toString() }
            // Only URIs not already selected are appended; for example, 15 kept plus 8 new unique
            // URIs gives 23, and take(20) then drops the last 3 of the new batch.
            val uniqueNewUris = newUris.filter { it !in selectedFileUris }
            // At most 20 files are kept
            selectedFileUris = (selectedFileUris + uniqueNewUris).take(20)

            // The sheet reopens only if a target device is still pending, for example after the
            // add-more path.
            if (pendingEntityName != null) showFileSelectionSheet = true
        }
    }

    // The picker is launched from here because the dialog callback only records the chosen type
    LaunchedEffect(selectedFileType) {
        selectedFileType?.let {
            // Cleared before launching so that picking the same type again changes the key and
            // runs this effect again.
            selectedFileType = null
            multiFilePickerLauncher.launch(it.mimeTypes)
        }
    }

    // Looked up by name in the current snapshot; if no entry matches, the sheet stays hidden even
    // while showFileSelectionSheet is true.
    val currentEntity = pendingEntityName?.let { name ->
        deviceList.find { it.name == name }
    }
    if (showFileSelectionSheet && currentEntity != null) {
        FileSelectionSheet(
            selectedFiles = selectedFiles,
            onRemoveFile = { file ->
                selectedFileUris = selectedFileUris.filter { it != file.uri.toString() }
                if (selectedFileUris.isEmpty()) {
                    // Removing the last file closes the sheet and forgets the target device.
                    showFileSelectionSheet = false
                    pendingEntityName = null
                }
            },
            onClearAll = {
                selectedFileUris = emptyList()
                pendingEntityName = null
                showFileSelectionSheet = false
            },
            onAddMore = {
                isAddingMore = true
                showFileSelectionSheet = false
                showFileTypeDialog = true
            },
            onStartTransfer = {
                showFileSelectionSheet = false
                scope.launch {
                    // Gets the state holders themselves rather than their values, so the action
                    // can write them after it runs; selectedFiles and currentEntity are the values
                    // captured when the button was pressed.
                    ManageScreenUploadAction(
                        context, selectedFiles, currentEntity, selectedFileUrisState, pendingEntityNameState
                    )()
                }
            },
            onDismiss = {
                showFileSelectionSheet = false
                if (!isAddingMore) {
                    // A plain dismiss discards the selection, while a dismiss caused by the
                    // add-more path keeps it so the picker can append to it.
                    selectedFileUris = emptyList()
                }
                // 重置该标识
                isAddingMore = false
            }
        )
    }

    if (showFileTypeDialog) {
        FileTypeSelectionDialog(
            onDismiss = { showFileTypeDialog = false },
            onTypeSelected = { type ->
                showFileTypeDialog = false
                selectedFileType = type
            }
        )
    }

    // Refreshes on a positive trigger, or on the initial trigger while the list is still empty
    LaunchedEffect(refreshTrigger) {
        if (activity != null && activity.isVpnServiceRunning()) {
            // For example, trigger 0 with a non-empty list skips the refresh, while trigger 3
            // always refreshes.
            if (refreshTrigger > 0 || (refreshTrigger == 0 && deviceList.isEmpty())) {
                try {
                    // Peers are handled one after another; each ping runs on Dispatchers.IO, and
                    // the online/offline label waits for that ping's result.
                    TestApi.getPeers().forEach { peer ->
                        val pingPeerDeferred = async(Dispatchers.IO) {
                            PingPeerAction(peer)()
                        }
                        val peerStateDeferred = async(Dispatchers.IO) {
                            // A ping result above zero counts as online; zero or a negative value
                            // counts as offline.
                            if (pingPeerDeferred.await() > 0) "在线" else "离线"
                        }
                        // The peer whose node_id matches this node gets the fixed local-device
                        // label, and its ping result is still used for the delay.
                        val type = if (peer.node_id == TestApi.nodeId) {
                            "本机"
                        } else {
                            peerStateDeferred.await()
                        }
                        // The ping value becomes the display string, for example 35 becomes
                        // "35ms".
                        val delay = "${pingPeerDeferred.await()}ms"

                        viewModel.addOrUpdateItem(DetailEntity(
                            name = peer.name,
                            ip = peer.ip,
                            os = peer.os,
                            status = mapPeerStatus(peer.status),
                            type = type,
                            ping = delay,
                            endpoint = peer.endpoint,
                            updateAt = peer.update_at
                        ))
                    }
                    // Counts entries whose ping is exactly "0ms"; if that equals the list size,
                    // which includes an empty list where both are zero, incrementCountCount is
                    // called.
                    if (viewModel.list.value.filter { it.ping == "0ms" }.size == viewModel.list.value.size) {
                        viewModel.incrementCountCount()
                    }
                } catch (_: CancellationException) {
                    Logger.w("ManageScreen", "协程被取消（页面切换），忽略", "ui")
                } catch (e: Exception) {
                    Logger.e("ManageScreen", "刷新失败", "ui", e)
                    Toast.makeText(context, "刷新失败，请检查网络", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp)
    ) {
        // The weight lets the list take the Column's remaining height.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ManageScreenItemContent returns a function that is called with the item scope and
            // index; it gets the pending-name and type-dialog state holders that drive the sheet
            // and dialog above.
            items(deviceList.size) { index ->
                ManageScreenItemContent(viewModel, deviceList, pendingEntityNameState, showFileTypeDialogState)(this, index)
            }
        }
    }

    // Both confirm and dismiss call toggleEnabled, so the dialog closes as soon as either button
    // is pressed.
    if (isEnabled && TestApi.isLogin) {
        InputDialog(
            title = "本机名称",
            initialText = DeviceUtil.name,
            onDismiss = { viewModel.toggleEnabled() },
            onConfirm = { text ->
                updateName(scope, context, text)
                viewModel.toggleEnabled()
            })
    }
}

private fun updateName(
    scope: CoroutineScope, context: Context, text: String
) {
    // Runs in the screen's coroutine scope, so the dialog has already closed before the request
    // finishes, and a failure only shows a toast and a log entry.
    scope.launch {
        try {
            TestApi.updateName(text)
            Toast.makeText(context, "名称修改成功", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Logger.e("ManageScreen", "修改名称失败", "ui", e)
            Toast.makeText(context, "修改失败，请检查网络", Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
fun InputDialog(
    title: String, initialText: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit
) {
    // Seeded once from initialText; later changes to initialText are not applied while the dialog
    // stays in composition.
    var text by remember { mutableStateOf(initialText) }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {
        TextButton(onClick = { onConfirm(text) }) {
            Text("确认")
        }
    }, dismissButton = {
        TextButton(onClick = onDismiss) {
            Text("取消")
        }
    }, title = {
        Text(title)
    }, text = {
        Column {
            OutlinedTextField(value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text("请输入名称")
                })
        }
    })
}
