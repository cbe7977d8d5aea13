/*
 * Turns a per-task key function into an index lookup over a fixed task list.
 */
package com.zalroza.app.ui.list

import com.zalroza.app.net.UploadTask

class ListItemKeyAt(
    private val key: (UploadTask) -> Any,
    private val items: List<UploadTask>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
