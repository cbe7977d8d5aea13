/*
 * Shows a live list of upload tasks, each drawn as a gradient card. A LaunchedEffect loop polls
 * Fsvpn for local tasks about once a second and parses the returned JSON on Dispatchers.Default.
 * It stores the parsed list in Compose state, and that write makes the LazyColumn recompose.
 * UploadTaskItem renders one task with pause, resume and delete callbacks, and works out its
 * progress bar from chunk data. The top-level formatters turn byte counts, speeds, status codes
 * and timestamps into display text. The loop ends when ListScreen leaves the composition, because
 * that cancels the effect's coroutine.
 */
package com.zalroza.app.ui.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.R
import com.zalroza.app.helper.Logger
import com.zalroza.app.net.Chunk
import com.zalroza.app.net.UploadTask
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.theme.CustomColor
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * One brush built when the file loads and shared by every card as its background, so it is not
 * recreated on recomposition.
 */
val gradient = Brush.horizontalGradient(
    colors = listOf(
        CustomColor.buttonColorStart,
        CustomColor.buttonColorEnd
    )
)

@Composable
fun ListScreen(
    viewModel: MainViewModel,
) {
    val context = LocalContext.current

    // Holds the most recent parsed snapshot of tasks; it stays empty until the first poll parses
    // successfully, and each poll replaces the whole list.
    var uploadTasksList by remember { mutableStateOf<List<UploadTask>>(emptyList()) }

    // Counts loop passes; the layout below reads it to tell "no poll has run yet" (0) from "polled
    // and found nothing".
    var counter by remember { mutableStateOf(0) }

    // Keyed on Unit, so the loop starts once each time ListScreen enters the composition and is
    // not restarted by recomposition.
    LaunchedEffect(Unit) {
        Logger.d("ListScreen", "启动任务循环", "ui")
        try {
            while (isActive) {
                // Incremented before the fetch, so after the first pass counter is at least 1 even
                // when that fetch fails.
                counter += 1
                // This call runs on the composition's dispatcher. Only the parsing is moved to
                // Dispatchers.Default.
                // 单次获取失败只跳过这一轮，循环继续
                val raw = try {
                    Fsvpn.getLocalTasks("{}")
                } catch (e: Exception) {
                    Logger.w("ListScreen", "获取本地任务失败", "ui", e)
                    // Without this pause a failing call would be retried at once in a tight loop;
                    // with it, failures are retried at the same one-second pace as successes.
                    delay(1_000)
                    continue
                }
                Logger.d("ListScreen", "获取本地任务 raw JSON: $raw", "ui")

                // The result comes back to the effect's dispatcher, so the state write below
                // happens there and not on the background pool.
                val parsedTasks = withContext(Dispatchers.Default) {
                    parseUploadTasks(raw)
                }

                uploadTasksList = parsedTasks

                Logger.d("ListScreen", "解析后任务数量: ${parsedTasks.size}", "ui")

                if (parsedTasks.isEmpty()) {
                    Logger.d("ListScreen", "无任务或解析错误", "ui")
                } else {
                    parsedTasks.forEachIndexed { idx, task ->
                        val progressPercent = if (task.fileSize > 0) {
                            // For example, 2 MiB of progress on a 5 MiB file gives 2097152 /
                            // 5242880 * 100 = 40, which is logged as "40.00%"; a zero or negative
                            // size is logged as 0 to avoid dividing by zero.
                            task.progress.toDouble() / task.fileSize * 100
                        } else {
                            0.0
                        }
                        Logger.d(
                            "ListScreen",
                            "任务[$idx]详细信息: " +
                                    "id=${task.id}, " +
                                    "fileName=${task.fileName}, " +
                                    "status=${task.status}, " +
                                    "progress=${
                                        String.format(
                                            "%.2f",
                                            progressPercent
                                        )
                                    }%, " +
                                    "speed=${task.speed}",
                            "ui"
                        )
                    }
                }

                // Paces polling: each cycle takes one second plus however long the fetch and parse
                // take.
                delay(1_000)
            }
        } catch (e: Exception) {
            // Leaving the composition cancels this coroutine with a CancellationException, which
            // is an Exception subclass, so a normal exit also passes through this warning before
            // the finally block runs.
            Logger.w("ListScreen", "循环被取消或遇到错误", "ui", e)
        } finally {
            Logger.d("ListScreen", "循环已取消或完成", "ui")
        }
    }

    // Only logs on disposal; the polling coroutine is cancelled by LaunchedEffect itself, not
    // here.
    DisposableEffect(Unit) {
        onDispose {
            Logger.d("ListScreen", "组件销毁，取消协程任务")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp),
    ) {
        // The list is drawn while tasks exist, or while counter is still 0 before the first pass;
        // once a poll has run and returned no tasks, the LazyColumn is removed and the column
        // stays empty.
        if (uploadTasksList.isNotEmpty() || counter <= 0) {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(
                    count = uploadTasksList.size,
                    key = ListItemKeyAt(UploadTaskKey, uploadTasksList),
                    itemContent = ListScreenItemContent(uploadTasksList).content
                )
            }
        }
    }
}

@Composable
fun UploadTaskItemPreview() {
    // Sample values: a 5 MiB file with two of its three 1 MiB chunks uploaded. The card shows "5
    // MB" and "150.00 KB/s", and the bar stands at 2 MiB / 5 MiB = 0.4.
    val mockTask = UploadTask(
        id = "1",
        fileName = "example.zip",
        fileSize = 5 * 1024 * 1024L,
        status = "uploading",
        progress = 2 * 1024 * 1024L,
        speed = 150.0 * 1024,
        startTime = "2023-10-27T10:00:00Z",
        endTime = "",
        chunks = listOf(
            Chunk(index = 0, start = 0L, size = 1024 * 1024L, uploaded = true),
            Chunk(index = 1, start = 1024 * 1024L, size = 1024 * 1024L, uploaded = true),
            Chunk(index = 2, start = 2 * 1024 * 1024L, size = 1024 * 1024L, uploaded = false)
        ),
        fileId = "a1b2c3d4e5f6",
        serverIp = "192.168.1.100",
        filePath = "/uploads/example.zip",
        lastActiveTime = "2023-10-27T10:05:00Z",
        relativePath = "documents/important/example.zip",
        rootPath = "/data/uploads"
    )

    // Provide dummy lambda functions for the callbacks
    val onDeleteClicked = { task: UploadTask ->
    }
    val onPauseClicked = { task: UploadTask ->
    }
    val onResumeClicked = { task: UploadTask ->
    }

    // Renders one card with no-op callbacks, so pressing its buttons does nothing.
    UploadTaskItem(
        task = mockTask,
        onDeleteClicked = onDeleteClicked,
        onPauseClicked = onPauseClicked,
        onResumeClicked = onResumeClicked
    )
}

@Composable
fun UploadTaskItem(
    task: UploadTask,
    onDeleteClicked: (UploadTask) -> Unit,
    onPauseClicked: (UploadTask) -> Unit,
    onResumeClicked: (UploadTask) -> Unit
) {
    // The container is transparent so that the inner Column's gradient is what shows, and both use
    // the same 8dp rounded shape so their corners line up.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
        ),
    ) {
        Column(
            modifier = Modifier
                .background(
                    brush = gradient,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(16.dp)
                .fillMaxWidth()
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to relativePath when fileName is null; one line and weight(1f) keep
                // the size label and buttons visible on long names.
                Text(
                    text = task.fileName ?: task.relativePath,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    color = CustomColor.darkTextColor,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = formatFileSize(task.fileSize),
                    modifier = Modifier.padding(end = 8.dp),
                    color = CustomColor.secondaryDarkTextColor,
                    style = MaterialTheme.typography.bodySmall
                )

                // Matches case-insensitively, so "Uploading" also gets the pause button; any other
                // or null status shows no toggle, while the delete button is always shown.
                when (task.status?.lowercase()) {
                    "uploading" -> {
                        IconButton(
                            onClick = {
                                onPauseClicked(task)
                            },
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_action_pause),
                                contentDescription = "暂停任务",
                            )
                        }
                    }

                    "paused" -> {
                        IconButton(
                            onClick = {
                                onResumeClicked(task)
                            },
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.play_arrow_round),
                                contentDescription = "恢复上传任务",
                            )
                        }
                    }
                }

                IconButton(
                    onClick = {
                        onDeleteClicked(task)
                    },
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_action_delete),
                        contentDescription = "取消或删除任务",
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "状态: ${getStatusInChinese(task.status)}",
                        color = CustomColor.secondaryDarkTextColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    // The speed label appears only while the status is uploading; at other times
                    // the weighted spacer leaves that space empty.
                    if (task.status?.equals(
                            "uploading",
                            ignoreCase = true
                        ) == true
                    ) {
                        Text(
                            text = formatSpeed(task.speed),
                            color = CustomColor.darkTextColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "时间: ${formatTime(task.startTime)}",
                    color = CustomColor.secondaryDarkTextColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Chunk data is preferred. With chunks of 1 MiB, 1 MiB and 1 MiB where the first two
            // are uploaded, on a 5 MiB file, the result is 2097152 / 5242880 = 0.4. A file size of
            // 0 or less gives 0.
            val calculatedProgress =
                if (task.fileSize > 0) {
                    val uploadedBytes = task.chunks
                        ?.filter { it.uploaded }
                        ?.sumOf { it.size }
                        ?: 0L

                    // When chunks are null, empty or none is marked uploaded, the sum is 0 and the
                    // task's own progress byte count is used instead.
                    val bytesForProgress = if (uploadedBytes > 0) {
                        uploadedBytes.toDouble()
                    } else {
                        task.progress.toDouble()
                    }
                    (bytesForProgress / task.fileSize).toFloat()
                } else {
                    0f
                }

            val isUploading =
                task.status?.equals("uploading", ignoreCase = true) == true

            // An uploading task at 0 still shows an empty bar; any other task shows the bar only
            // once some progress exists.
            if (calculatedProgress > 0 || isUploading) {
                LinearProgressIndicator(
                    progress = {
                        calculatedProgress
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .padding(top = 4.dp),
                    color = CustomColor.lightBlue
                )
            }
        }
    }
}

/**
 * Picks a unit by threshold: 512.0 prints as "512.0 B/s" (raw Double text), 153600.0 becomes
 * "150.00 KB/s", and 2097152.0 becomes "2.00 MB/s".
 */
fun formatSpeed(bytesPerSecond: Double): String {
    return when {
        bytesPerSecond == 0.0 && bytesPerSecond < 1 -> "0 B/s"
        bytesPerSecond < 1024 -> "$bytesPerSecond B/s"
        bytesPerSecond < 1024 * 1024 -> String.format("%.2f KB/s", bytesPerSecond / 1024)
        else -> String.format("%.2f MB/s", bytesPerSecond / (1024 * 1024))
    }
}

/**
 * log10(n)/log10(1024) gives the power of 1024 that picks the unit. For example, 1536 gives 1.058,
 * truncated to 1, so 1536/1024 = 1.5 prints as "1.5 KB", and 5242880 gives exactly 2, so it prints
 * as "5 MB".
 */
fun formatFileSize(sizeInBytes: Long): String {
    if (sizeInBytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    val digitGroups = (log10(sizeInBytes.toDouble()) / log10(1024.0)).toInt()
    val size = sizeInBytes.toDouble() / 1024.0.pow(digitGroups.toDouble())
    // The pattern adds grouping separators and at most one decimal place, dropping it when it is
    // zero.
    return DecimalFormat("#,##0.#").format(size) + " " + units[digitGroups]
}

/**
 * Matching ignores case; a null or unrecognised status maps to the "unknown" label.
 */
fun getStatusInChinese(status: String?): String {
    return when (status?.lowercase()) {
        "pending" -> "等待中"
        "uploading" -> "上传中"
        "paused" -> "已暂停"
        "completed" -> "已完成"
        "failed" -> "失败"
        "cancelled" -> "已取消"
        else -> "未知"
    }
}

fun formatTime(isoTime: String?): String {
    if (isoTime.isNullOrEmpty()) return ""
    return try {
        // Fractional seconds are cut off and "Z" is put back, so "…T10:00:00.123Z" becomes
        // "…T10:00:00Z" and fits the fixed parse pattern; without a dot the string is parsed as
        // given.
        val datePart = if (isoTime.contains('.')) {
            isoTime.substring(0, isoTime.indexOf('.')) + "Z"
        } else {
            isoTime
        }
        val sdf =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        // The parser reads the time as UTC, and the output formatter below uses the device's
        // default time zone, so the displayed hour is converted to local time.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(datePart)
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            Locale.getDefault(),
        ).format(date!!)
    } catch (e: Exception) {
        // Any string that does not fit the pattern is returned unchanged rather than hidden.
        isoTime
    }
}
