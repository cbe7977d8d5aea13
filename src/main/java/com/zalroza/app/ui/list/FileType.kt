/*
 * Defines the file categories offered for selection, each pairing a display label, the MIME types
 * it matches and an icon.
 */
package com.zalroza.app.ui.list

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 文件类型枚举
 */
enum class FileType(val label: String, val mimeTypes: Array<String>, val icon: ImageVector) {
    ALL("全部", arrayOf("*/*"), Icons.Default.Folder),
    IMAGE("图片", arrayOf("image/*"), Icons.Default.Image),
    VIDEO("视频", arrayOf("video/*"), Icons.Default.VideoFile),
    AUDIO("音频", arrayOf("audio/*"), Icons.Default.AudioFile),
    /**
     * DOCUMENT names exact types instead of a wildcard, so a document type missing here, such as
     * text/markdown, is not in this entry's list.
     */
    DOCUMENT("文档", arrayOf(
        "application/pdf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "text/plain",
        "text/html",
        "text/csv"
    ), Icons.Default.Description),
    /**
     * ARCHIVE also names exact types; mimeTypes is a plain array, so a change to its elements is
     * seen by every user of the constant.
     */
    ARCHIVE("压缩包", arrayOf(
        "application/zip",
        "application/x-rar-compressed",
        "application/x-7z-compressed",
        "application/gzip"
    ), Icons.Default.Archive)
}
