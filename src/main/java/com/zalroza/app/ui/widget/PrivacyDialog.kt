/*
 * Shows a modal consent dialog for the user service agreement and privacy policy, built with
 * Compose Material3. An annotated string tags two bold title spans, and ClickableText maps a
 * tapped character offset back to those tags to call the matching callback. The dialog keeps no
 * state, and the caller decides what each of the four callbacks does.
 */
package com.zalroza.app.ui.widget

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalroza.app.ui.theme.CustomColor

@Composable
fun PrivacyDialog(
    onAgree: () -> Unit,
    onPrivacyClick: () -> Unit,
    onServiceClick: () -> Unit,
    onExit: () -> Unit
) {
    // Reused for the plain spans and for the ClickableText base style, so untagged text keeps one
    // colour.
    val primaryColor = CustomColor.primaryTextColor
    val annotatedText = buildAnnotatedString {
        withStyle(style = SpanStyle(color = primaryColor)) {
            append("欢迎使用飞舒组网！在您使用前，请认真阅读并理解")
        }
        // The tag opens here and pop() below closes it, so only the bracketed title carries the
        // "service" tag; without pop() the tag would also cover the text that follows.
        pushStringAnnotation("service", "service")
        withStyle(style = SpanStyle(color = CustomColor.buttonColorEnd, fontWeight = FontWeight.Bold)) {
            append("《用户服务协议》")
        }
        pop()
        withStyle(style = SpanStyle(color = primaryColor)) {
            append("和")
        }
        // Same push and pop pattern as the service link, so the "privacy" range covers only this
        // title.
        pushStringAnnotation("privacy", "privacy")
        withStyle(style = SpanStyle(color = CustomColor.buttonColorEnd, fontWeight = FontWeight.Bold)) {
            append("《隐私协议》")
        }
        pop()
        withStyle(style = SpanStyle(color = primaryColor)) {
            append("。如您同意，请点击“同意”开始接受我们的服务。")
        }
    }
    // Agree goes to onAgree, and the "disagree and exit" text goes to onExit through a clickable
    // Text rather than a Button.
    AlertDialog(
        // The dialog can only be closed through its buttons
        onDismissRequest = { },
        confirmButton = {
            Button(
                onClick = onAgree,
                colors = ButtonDefaults.buttonColors(containerColor = CustomColor.buttonColorStart, contentColor = CustomColor.darkTextColor),
            ) {
                Text(text = "同意")
            }
        },
        dismissButton = {
            Text(
                text = "不同意并退出",
                modifier = Modifier
                    .padding(12.dp)
                    .clickable(onClick = onExit),
                color = CustomColor.secondaryTextColor,
                fontSize = 14.sp
            )
        },
        title = {
            Text(text = "用户协议和隐私政策")
        },
        text = {
            Column {
                ClickableText(
                    text = annotatedText,
                    style = MaterialTheme.typography.bodyMedium.copy(color = primaryColor,lineHeight = 22.sp),
                    onClick = { offset ->
                        annotatedText.getStringAnnotations(tag = "service", start = offset, end = offset).firstOrNull()?.let {
                            onServiceClick()
                        }
                        annotatedText.getStringAnnotations(tag = "privacy", start = offset, end = offset).firstOrNull()?.let {
                            onPrivacyClick()
                        }
                    }
                )
            }
        },
        containerColor = CustomColor.secondaryBgColorEnd
    )
}
