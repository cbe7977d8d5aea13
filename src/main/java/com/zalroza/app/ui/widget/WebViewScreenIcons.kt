/*
 * Holds the back-arrow icon as one shared composable lambda, with a fixed content description for
 * accessibility services.
 */
package com.zalroza.app.ui.widget

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object WebViewScreenIcons {
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de")
    }
}
