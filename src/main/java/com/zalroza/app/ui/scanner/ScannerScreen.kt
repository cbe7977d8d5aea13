/*
 * Shows devices found by a local-network scan: ScannerScreen starts the scan on ScannerViewModel
 * once and lists the items it publishes. MDNSService and ScannerItem describe a discovered
 * service, and decodeDeviceName turns escaped DNS-SD instance names back into readable text.
 */
package com.zalroza.app.ui.scanner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalroza.app.helper.MulticastHelper
import com.zalroza.app.ui.theme.CustomColor
import java.io.ByteArrayOutputStream

/** 局域网 mDNS 服务 */
data class MDNSService(
    val name: String? = null,
    val host: String? = null,
    val ip: String? = null,
    val type: String? = null,
    val port: Int = 0,
    val infoFields: List<String> = emptyList(),
)

data class ScannerItem(
    val id: String,
    val name: String,
    val ip: String,
    val type: String,
    val port: Int,
    val infoFields: List<String>,
)

/**
 * DNS-SD 名称中的转义：\DDD 为十进制字节，\x 为字符 x；字节按 UTF-8 还原。
 */
fun decodeDeviceName(name: String): String {
    val bytes = ByteArrayOutputStream()
    var i = 0
    while (i < name.length) {
        val c = name[i]
        // Three digits after a backslash form one byte value, so My\032Phone becomes My Phone;
        // consecutive escaped bytes join into one UTF-8 character.
        if (c == '\\' && i + 3 < name.length && name.substring(i + 1, i + 4).all { it.isDigit() }) {
            bytes.write(name.substring(i + 1, i + 4).toInt())
            i += 4
        } else if (c == '\\' && i + 1 < name.length) {
            bytes.write(name[i + 1].toString().toByteArray())
            i += 2
        } else {
            // Unescaped characters are written as their UTF-8 bytes, so they come through the
            // final decode unchanged.
            bytes.write(c.toString().toByteArray())
            i++
        }
    }
    return bytes.toString("UTF-8")
}

@Composable
fun ScannerScreen(multicastHelper: MulticastHelper?) {
    val scannerViewModel: ScannerViewModel = viewModel()
    val items by scannerViewModel.scannerItems.collectAsState()
    val isLoading by scannerViewModel.isLoading.collectAsState()
    // Because it is keyed on Unit, the scan starts once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        scannerViewModel.startScan(multicastHelper)
    }
    Column(modifier = Modifier.padding(13.dp)) {
        Text(
            text = if (isLoading) "正在扫描…" else "发现 ${items.size} 个设备",
            color = CustomColor.primaryTextColor,
            fontSize = 15.sp,
        )
        LazyColumn {
            // Keying rows by id keeps each row's identity when the list changes.
            items(items, key = { it.id }) { item ->
                Column(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .background(CustomColor.secondaryBgColorEnd, RoundedCornerShape(8.dp))
                        .padding(13.dp)
                ) {
                    Text(item.name, color = CustomColor.primaryTextColor, fontSize = 15.sp)
                    Text("${item.ip}:${item.port}  ${item.type}", color = CustomColor.secondaryTextColor, fontSize = 12.sp)
                }
            }
        }
    }
}
