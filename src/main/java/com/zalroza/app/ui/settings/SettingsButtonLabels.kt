package com.zalroza.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.zalroza.app.R.string

/**
 * Bold 14sp button labels shared by the settings screen.
 */
object SettingsButtonLabels {
  /**
   * Kept as object fields so each label lambda is created once and the same instance is reused on
   * every recomposition. The RowScope receiver lets each one fill a row content slot, such as a
   * button's.
   */
  internal val scanPeerLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = string.scanner_peer), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  /**
   * Unlike the resource-backed labels, these three are string literals, so they render the same in
   * every device locale.
   */
  internal val saveLogLabel: @Composable RowScope.() -> Unit = { Text(text = "保存日志", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  internal val userAgreementLabel: @Composable RowScope.() -> Unit = { Text(text = "用户服务协议", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = { Text(text = "隐私政策", fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  internal val resetNodeIdLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = string.reset_nodeid), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
  internal val goConsoleLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = string.go_con), fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}
