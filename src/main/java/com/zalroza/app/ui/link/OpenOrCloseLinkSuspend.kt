/*
 * Suspending wrapper that hands its arguments to openOrCloseLinkInternal, moving state from first
 * to last position, adding no logic.
 */
package com.zalroza.app.ui.link

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalroza.app.net.DataEntity
import com.zalroza.app.ui.MainViewModel

suspend fun openOrCloseLinkSuspend(
    state: String,
    mainViewModel: MainViewModel,
    context: Context,
    dataList: MutableState<List<DataEntity>>
) {
    openOrCloseLinkInternal(mainViewModel, context, dataList, state)
}
