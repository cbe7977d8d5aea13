/*
 * Exposes closing the link as a suspending entry point that passes its four arguments unchanged to
 * closeLinkInternal.
 */
package com.zalroza.app.ui.console

import android.content.Context
import com.zalroza.app.MainActivity
import com.zalroza.app.ui.MainViewModel

/**
 * 关闭链接操作
 */
suspend fun closeLinkAction(
    viewModel: MainViewModel,
    activity: MainActivity,
    onToggle: () -> Unit,
    context: Context
) {
    closeLinkInternal(viewModel, activity, onToggle, context)
}
