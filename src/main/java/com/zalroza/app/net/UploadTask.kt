/*
 * Sorts upload tasks newest first by a single timestamp per task. Each task takes the first of its
 * last-active, end or start time strings that parses. If none parses, it uses the modification
 * time of its file when that file exists, and otherwise 0. Strings containing 'T' are read as UTC;
 * other strings are read as space-separated date-times in the default time zone.
 */
package com.zalroza.app.net

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A task whose times are all blank or unparsable and whose file is missing gets 0L, so it sorts
 * last.
 */
fun UploadTask.latestTimeMillis(): Long {
    return listOf(lastActiveTime, endTime, startTime)
        .filter { it.isNotBlank() }
        .firstNotNullOfOrNull { it.parseTaskTimeMillis() }
        ?: filePath
            .takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.exists() }
            ?.lastModified()
        ?: 0L
}

fun List<UploadTask>.sortedByLatestTime(): List<UploadTask> {
    return sortedByDescending { it.latestTimeMillis() }
}

private fun String.parseTaskTimeMillis(): Long? {
    val raw = trim()
    if (raw.isEmpty()) return null

    return if (raw.contains('T')) {
        runCatching {
            val main = when {
                '.' in raw -> raw.substringBefore('.') + "Z"
                raw.endsWith('Z') -> raw
                else -> "${raw}Z"
            }
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(main)?.time
        }.getOrNull()
    } else {
        // The seconds pattern is tried first; a string without seconds throws there and then falls
        // through to the minutes pattern.
        listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm").firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).parse(raw)?.time
            }.getOrNull()
        }
    }
}
