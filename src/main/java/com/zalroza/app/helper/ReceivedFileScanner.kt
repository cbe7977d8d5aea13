/*
 * Presents files already in Downloads/serverFileDirectory as completed UploadTask records and
 * keeps a persistent list of records the user has hidden. scanCompletedFiles walks the directory
 * and converts each file. mergeWithActiveTasks then adds in-progress tasks, dropping local files
 * whose name keys collide with an active task. Hidden records are identity keys stored in
 * SharedPreferences as one delimited string: dismissRecord adds a task's keys, and any task
 * sharing at least one stored key counts as hidden.
 */
package com.zalroza.app.helper

import android.os.Environment
import com.zalroza.app.net.Chunk
import com.zalroza.app.net.UploadTask
import com.zalroza.app.net.sortedByLatestTime
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 扫描本地接收目录，展示已完成的接收文件（无需连接隧道）。
 * 默认接收路径：Downloads/serverFileDirectory
 */
object ReceivedFileScanner {

    private const val RECEIVE_DIR_NAME = "serverFileDirectory"
    private const val HIDDEN_RECEIVE_RECORDS_KEY = "hidden_receive_records"
    /**
     * Separator between stored keys; a key that itself contained this character would come back as
     * two keys.
     */
    private const val HIDDEN_KEY_DELIMITER = "\u0001"

    fun getReceiveDirectory(): File {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        return File(downloads, RECEIVE_DIR_NAME)
    }

    fun scanCompletedFiles(): List<UploadTask> {
        val dir = getReceiveDirectory()
        // A missing receive directory, or a plain file at that path, yields an empty list instead
        // of an error.
        if (!dir.exists() || !dir.isDirectory) return emptyList()

        // Subfolders are included and dot-files skipped. Results are newest first by modification
        // time. The hidden check reloads preferences once per file.
        return dir.walkTopDown()
            .filter { it.isFile && !it.name.startsWith(".") }
            .map { fileToTask(it) }
            .filter { !isRecordHidden(it) }
            .sortedByDescending { File(it.filePath).lastModified() }
            .toList()
    }

    /** 合并进行中任务与本地已接收文件（去重：同名/同路径且无进行中任务时显示本地文件） */
    fun mergeWithActiveTasks(activeTasks: List<UploadTask>): List<UploadTask> {
        val visibleActive = activeTasks.filterNot { isRecordHidden(it) }
        // Matching uses names only, never ids. For example, an active task named a.pdf suppresses
        // a disk file a.pdf found in any subfolder of the tree.
        val activeKeys = visibleActive.flatMap { taskKey(it) }.toSet()
        val localFiles = scanCompletedFiles().filter { file ->
            taskKey(file).none { it in activeKeys }
        }
        return (visibleActive + localFiles).sortedByLatestTime()
    }

    /**
     * Adds every identity key of the task to the stored set. Dismissing the same task twice leaves
     * the stored string unchanged.
     */
    fun dismissRecord(task: UploadTask) {
        val updated = loadHiddenKeys()
        updated += recordIdentityKeys(task)
        saveHiddenKeys(updated)
    }

    /**
     * Two records match when they share any single key. For example, two tasks with different ids
     * but the same fileName match through their name: key.
     */
    fun matchesRecord(a: UploadTask, b: UploadTask): Boolean {
        val aKeys = recordIdentityKeys(a)
        val bKeys = recordIdentityKeys(b)
        return aKeys.any { it in bKeys }
    }

    fun isRecordHidden(task: UploadTask): Boolean {
        val hidden = loadHiddenKeys()
        // Because one shared key is enough, dismissing a record named a.pdf also hides every other
        // record whose fileName is a.pdf.
        return recordIdentityKeys(task).any { it in hidden }
    }

    private fun loadHiddenKeys(): MutableSet<String> {
        val raw = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getString(HIDDEN_RECEIVE_RECORDS_KEY, "")
            .orEmpty()
        // An absent or blank preference gives an empty set. Blank fragments left by splitting are
        // dropped.
        return if (raw.isBlank()) {
            mutableSetOf()
        } else {
            raw.split(HIDDEN_KEY_DELIMITER).filter { it.isNotBlank() }.toMutableSet()
        }
    }

    private fun saveHiddenKeys(keys: Set<String>) {
        SharedPreferenceUtil.getInstance().put(
            HIDDEN_RECEIVE_RECORDS_KEY,
            keys.joinToString(HIDDEN_KEY_DELIMITER),
        )
    }

    private fun recordIdentityKeys(task: UploadTask): Set<String> {
        val keys = mutableSetOf<String>()
        if (task.id.isNotBlank()) keys += "id:${task.id}"
        // The path is stored in absolute form, so a relative filePath is compared by its resolved
        // absolute spelling.
        if (task.filePath.isNotBlank()) keys += "path:${File(task.filePath).absolutePath}"
        if (task.relativePath.isNotBlank()) keys += "rel:${task.relativePath}"
        if (task.fileName.isNotBlank()) keys += "name:${task.fileName}"
        return keys
    }

    /**
     * For a scanned disk file, the name and relative path both equal file.name, so distinct leaves
     * a single entry.
     */
    private fun taskKey(task: UploadTask): List<String> =
        listOf(task.fileName, task.relativePath, File(task.filePath).name)
            .filter { it.isNotBlank() }
            .distinct()

    private fun fileToTask(file: File): UploadTask {
        // A new formatter is created on each call, using the device default locale. The same time
        // string fills all three time positions.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        val time = format.format(Date(file.lastModified()))
        // The first argument is a disk- prefixed hash of the absolute path, so the same path
        // produces the same value on every scan. The file length is passed twice.
        return UploadTask(
            "disk-${file.absolutePath.hashCode()}",
            file.name,
            file.length(),
            "completed",
            file.length(),
            0.0,
            time,
            time,
            emptyList<Chunk>(),
            "",
            "",
            file.absolutePath,
            time,
            file.name,
            file.parent.orEmpty(),
        )
    }
}
