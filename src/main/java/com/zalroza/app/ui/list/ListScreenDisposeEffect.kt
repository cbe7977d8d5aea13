/*
 * Supplies a DisposableEffect body that does no setup work and logs a debug message under the ui
 * tag when the list screen's effect is disposed.
 */
package com.zalroza.app.ui.list

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.zalroza.app.helper.Logger

object ListScreenDisposeEffect : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return scope.onDispose {
            Logger.d("ListScreen", "ListScreen离开，循环应停止", "ui")
        }
    }
}
