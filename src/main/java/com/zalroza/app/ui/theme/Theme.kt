/*
 * Defines the app's fixed palette and background gradient. FsvpnTheme wraps content in
 * MaterialTheme with the library's default dark or light scheme, following the system setting
 * unless darkTheme is passed in.
 */
package com.zalroza.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** 界面配色：浅色渐变背景和白色卡片上用深色文字，蓝色渐变按钮上用白色或深色文字 */
object CustomColor {
    val bgColorStart = Color(0xFFD6E6FF)
    val bgColorEnd = Color(0xFFF3F7FF)
    val secondaryBgColorEnd = Color(0xFFFFFFFF)
    val primaryTextColor = Color(0xFF16213A)
    val secondaryTextColor = Color(0xFF66738C)
    val buttonColorStart = Color(0xFF4FC3F7)
    val buttonColorEnd = Color(0xFF3D7BFF)
    val darkTextColor = Color(0xFF0A1628)
    val secondaryDarkTextColor = Color(0xFF2E3F5E)
    val lightBlue = Color(0xFFE1F5FE)
}

/** 主界面背景渐变 */
val AppGradientBrush = Brush.verticalGradient(listOf(CustomColor.bgColorStart, CustomColor.bgColorEnd))

@Composable
fun FsvpnTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The CustomColor values are not part of this scheme; widgets apply them directly.
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
