/*
 * Suspending entry point that forwards to linkNetWorkInternal, reordering arguments to viewModel,
 * context, entry.
 */
package com.zalroza.app.ui.link

import android.content.Context
import com.zalroza.app.net.DataEntity
import com.zalroza.app.ui.MainViewModel

suspend fun linkNetWorkSuspend(
    dataEntity: DataEntity,
    mainViewModel: MainViewModel,
    context: Context
) {
    linkNetWorkInternal(mainViewModel, context, dataEntity)
}
