/*
 * Collects reusable Compose widgets for navigation, dialogs, overlays, text input and embedded web
 * pages. State comes in as parameters and user actions go out through callbacks, and colors come
 * mostly from the CustomColor palette.
 */
package com.zalroza.app.ui.widget

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import com.zalroza.app.R
import com.zalroza.app.ui.theme.CustomColor

/** 底部导航：0 = 线路，1 = 设置 */
@Composable
fun BottomBar(selectedIndex: Int, onTabSelected: (Int) -> Unit) {
    NavigationBar(containerColor = CustomColor.secondaryBgColorEnd) {
        // The list order defines the tab indices, so selectedIndex 0 highlights 线路 and 1
        // highlights 设置; reordering the list changes what callers' indices mean.
        listOf("线路" to R.mipmap.ic_link, "设置" to R.mipmap.ic_settings).forEachIndexed { index, (title, icon) ->
            NavigationBarItem(
                selected = selectedIndex == index,
                onClick = { onTabSelected(index) },
                icon = { Icon(painterResource(icon), contentDescription = title, modifier = Modifier.size(21.dp), tint = Color.Unspecified) },
                label = { Text(title, color = if (selectedIndex == index) CustomColor.primaryTextColor else CustomColor.secondaryTextColor) },
            )
        }
    }
}

/** 请求系统把本应用加入电池优化白名单 */
@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("BatteryLife")
@Composable
fun BatteryOptimizationBottomSheet(onDismiss: () -> Unit) {
    val context = LocalContext.current
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = CustomColor.secondaryBgColorEnd) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("为保持连接稳定，请允许应用忽略电池优化", color = CustomColor.primaryTextColor)
            Button(
                onClick = {
                    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName)))
                    onDismiss()
                },
                modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
            ) { Text("去设置") }
        }
    }
}

/** 半透明日志浮层，点击关闭 */
@Composable
fun TransparentLogOverlay(logEntries: List<String>, onDismiss: () -> Unit) {
    // An alpha of 0xB3 is 179 out of 255, about 70 percent opaque black, and a tap anywhere on the
    // overlay calls onDismiss.
    Box(modifier = Modifier.fillMaxSize().background(Color(0xB3000000)).clickable(onClick = onDismiss)) {
        LazyColumn(modifier = Modifier.padding(16.dp)) {
            items(logEntries) { Text(it, color = Color.White, fontSize = 10.sp) }
        }
    }
}

@Composable
fun UpdateDialog(name: String, description: String, onDismiss: () -> Unit, onConfirm: () -> Unit, force: Boolean) {
    AlertDialog(
        onDismissRequest = { if (!force) onDismiss() },
        confirmButton = { TextButton(onClick = onConfirm, content = UpdateDialogButtons.confirmLabel) },
        dismissButton = if (force) null else {
            { TextButton(onClick = onDismiss, content = UpdateDialogButtons.dismissLabel) }
        },
        title = { Text(name) },
        text = { Text(description) },
    )
}

@Composable
fun LoadingDialog(isLoading: Boolean, onCancel: () -> Unit) {
    // Nothing is composed while isLoading is false; while the dialog is shown, back or an outside
    // tap calls onCancel.
    if (isLoading) {
        Dialog(onDismissRequest = onCancel) {
            CircularProgressIndicator()
        }
    }
}

@Composable
fun CustomTextField(
    text: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable () -> Unit = {},
    onClea: () -> Unit = {},
) {
    // singleLine keeps input on one line, and the decorationBox lays out the field, placeholder
    // and clear button in one padded row.
    BasicTextField(
        value = text,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(color = CustomColor.primaryTextColor, fontSize = 14.sp),
        cursorBrush = SolidColor(CustomColor.primaryTextColor),
        decorationBox = { innerTextField ->
            Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) {
                    // The placeholder is drawn beneath the inner field only while the text is
                    // empty.
                    if (text.isEmpty()) placeholder()
                    innerTextField()
                }
                // The clear button appears only for non-empty text and calls onClea; actually
                // clearing the text is up to that callback.
                if (text.isNotEmpty()) {
                    IconButton(onClick = onClea) {
                        Icon(Icons.Default.Clear, contentDescription = "清除", tint = CustomColor.secondaryTextColor)
                    }
                }
            }
        },
    )
}

@Composable
fun DashedLine(color: Color, thickness: Float, dashLength: Float, gapLength: Float) {
    // The canvas is thickness dp tall but the stroke is thickness pixels wide, centred vertically;
    // a dashLength of 10 and gapLength of 5 give a pattern that repeats every 15 px.
    Canvas(modifier = Modifier.fillMaxWidth().height(thickness.dp)) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = thickness,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(dashLength, gapLength)),
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(title: String, url: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = WebViewScreenIcons.backIcon)
            Text(title, fontSize = 18.sp)
        }
        AndroidView(
            factory = {
                WebView(it).apply {
                    settings.javaScriptEnabled = true
                    // A plain WebViewClient keeps link navigation inside this view instead of
                    // handing it to another app.
                    webViewClient = WebViewClient()
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
