/*
 * Counts uploads in progress within this process. Pair each beginUpload with endUpload.
 */
package com.zalroza.app.helper

import java.util.concurrent.atomic.AtomicInteger

/** 进程内上传计数 */
object UploadStateHolder {
    private val activeUploads = AtomicInteger(0)

    val isUploading: Boolean
        get() = activeUploads.get() > 0

    fun beginUpload() {
        activeUploads.incrementAndGet()
    }

    fun endUpload() {
        // Clamped at zero, so an unmatched endUpload leaves 0 instead of going negative.
        activeUploads.updateAndGet { (it - 1).coerceAtLeast(0) }
    }
}
