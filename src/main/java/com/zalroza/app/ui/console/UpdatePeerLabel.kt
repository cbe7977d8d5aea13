package com.zalroza.app.ui.console

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalroza.app.R

/**
 * 更新对端标签内容
 */
val UpdatePeerLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.update_peer),
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
