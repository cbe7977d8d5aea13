/*
 * Renders detail cards in Compose and provides a URL string helper. The generic DetailPanel walks
 * a class's primary-constructor parameters by reflection and prints each property with the same
 * name as a text line: the first as a bold title, the rest as labelled gray lines. The second
 * DetailPanel draws a gradient card from a DetailEntity with a name header, an IP and
 * creation-time row, a dashed divider, then four equal columns for system type, link status, delay
 * and mode. A tap calls onPanelClicked and a long press copies the IP prefix to the clipboard.
 * removePathSegmentBeforePort works only on its string argument and shares no state with the
 * panels.
 */
package com.zalroza.app.ui.widget

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalroza.app.R
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.theme.CustomColor

import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * Background of the DetailEntity card below; as a top-level val it is evaluated once, when the
 * file's class is first initialised, not on each recomposition.
 */
val gradient = Brush.horizontalGradient(
    colors = listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd)
)


/**
 * displayFieldNames is indexed by constructor-parameter position, so it needs at least as many
 * entries as there are parameters, and entry 0 is never read. For a class (title, ip, port) with
 * names ["", "IP", "Port"], it shows the title in bold, then "IP: …" and "Port: …". A class with
 * no primary constructor gives an empty list and draws nothing.
 */
@Composable
fun <T : Any> DetailPanel(
    entity: T,
    kClass: KClass<T>,
    displayFieldNames:List<String>
) {
    // 按主构造函数的参数顺序，使用反射取出同名属性的值
    val parameters = kClass.primaryConstructor?.parameters ?: emptyList()
    parameters.forEachIndexed { index, parameter ->
        val property = kClass.memberProperties.find { it.name == parameter.name }
        if (property != null) {
            if (index == 0) {
                // Position 0 is the title; a null value prints as the text "null".
                Text(
                    text = property.get(entity).toString(),
                    modifier = Modifier.padding(top = 13.dp),
                    fontWeight = FontWeight(700),
                    )
            }else{
                // Label and value are joined as "label: value"; a null value also appears as
                // "null" here.
                Text(
                    text = "${displayFieldNames[index]}: ${property.get(entity)}",
                    modifier = Modifier.padding(top = 11.dp),
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
        }
    }
}

fun removePathSegmentBeforePort(url: String): String {
    // 找到第一个'://'的位置
    val schemeIndex = url.indexOf("://")
    // 如果没有找到'://'，直接返回原始字符串
    if (schemeIndex == -1) return url

    // 找到最后一个':'的位置（端口号的分隔符）
    var portIndex = -1
    var searchIndex = url.length - 1
    while (searchIndex > schemeIndex + "://".length) {
        val colonIndex = url.lastIndexOf(':', searchIndex)
        if (colonIndex <= schemeIndex + "://".length) break
        if (colonIndex + 1 < url.length) {
            portIndex = colonIndex
            break
        }
        // ':'位于末尾，不是端口号，继续向前查找
        searchIndex = colonIndex - 1
    }

    // 如果没有找到端口号，直接返回原始字符串
    if (portIndex == -1) return url

    // 从端口号向前找第一个'/'
    val pathIndex = if (portIndex - 1 >= schemeIndex + "://".length) {
        url.lastIndexOf('/', portIndex - 1)
    } else {
        -1
    }

    // 如果找到了路径分隔符，去除从它到端口号之前的字符
    if (pathIndex != -1 && pathIndex > schemeIndex + "://".length) {
        return url.substring(0, pathIndex) + url.substring(portIndex)
    }

    return url
}

/**
 * clipboardManager defaults to the composition's LocalClipboardManager, and a caller may pass
 * another one.
 */
@Composable
fun DetailPanel(
    viewModel: MainViewModel,
    entity: DetailEntity,
    clipboardManager: ClipboardManager = LocalClipboardManager.current,
    showLoading: (Boolean) -> Unit = {},
    onPanelClicked:()->Unit = {}
) {
    // Read here during composition because a CompositionLocal cannot be read inside the
    // non-composable gesture callbacks below.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(brush = gradient, shape = RoundedCornerShape(8.dp))
            .pointerInput(entity) {
                // pointerInput is keyed on entity, so the gesture block restarts with the new
                // entity when it changes; without the key, a long press would keep copying the IP
                // of the first entity shown.
                detectTapGestures(
                    onTap = { onPanelClicked() }, // 短按
                    onLongPress = {
                        // 长按事件处理
                        if (entity.ip.isNotEmpty()) {
                            clipboardManager.setText(AnnotatedString(entity.ip.substring(0,entity.ip.indexOf("/"))))
                            Toast.makeText(context, "已复制: ${entity.ip.substring(0,entity.ip.indexOf("/"))}", Toast.LENGTH_SHORT).show()
                        } else {
                            // An empty ip copies nothing and only shows a toast.
                            Toast.makeText(context, "无可复制数据", Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = entity.name,
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp,bottom = 0.dp),
            color = CustomColor.darkTextColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        // SpaceBetween places the IP at the left edge and the creation time at the right; the full
        // ip, including any '/' suffix, is shown here.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {

            Text(
                text = "IP:${entity.ip}",
                modifier = Modifier.padding(start= 16.dp,top = 0.dp, end = 0.dp,bottom = 4.dp),
                color = CustomColor.darkTextColor,
                fontSize = 10.sp,
                textAlign = TextAlign.Start
                )
            Text(
                text = "创建时间:${entity.updateAt}",
                modifier = Modifier.padding(start = 0.dp,top = 0.dp, end = 16.dp,bottom = 4.dp),
                color = CustomColor.darkTextColor,
                fontSize = 10.sp,
                textAlign = TextAlign.End
            )
        }
        // Divider between the header rows and the stats row.
        DashedLine(CustomColor.secondaryDarkTextColor,1f,10f,5f)
        // The four columns each have weight 1f, so they split the row width equally.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.system_type),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                // Single line with ellipsis, so a long value cannot change the card height; the
                // three columns after this one use the same settings.
                Text(
                    text = entity.os,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_status),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                Text(
                    text = entity.status,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_delay),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                Text(
                    text = entity.ping,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.link_mode),
                    color = CustomColor.secondaryDarkTextColor,
                    fontSize = 10.sp
                )
                Text(
                    text = entity.type,
                    color = CustomColor.darkTextColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }



        }
    }
}
