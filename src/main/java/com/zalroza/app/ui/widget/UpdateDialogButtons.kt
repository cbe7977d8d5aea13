package com.zalroza.app.ui.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Both labels are row-scoped content holding a single Text, kept as object properties so every
 * caller shares one instance.
 */
internal object UpdateDialogButtons {
    val confirmLabel: @Composable RowScope.() -> Unit = {
        Text("\u7acb\u5373\u66f4\u65b0")
    }

    val dismissLabel: @Composable RowScope.() -> Unit = {
        Text("\u6682\u4e0d\u66f4\u65b0")
    }
}
