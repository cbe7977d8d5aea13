/*
 * Turns a per-task content-type function into an index lookup over a fixed task list.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.net.UploadTask

class ListItemContentTypeAt(
    private val contentType: (UploadTask) -> Any?,
    private val items: List<UploadTask>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
