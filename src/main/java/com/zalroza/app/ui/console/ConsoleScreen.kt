/*
 * Shows the connection console: a card with the live transfer speed, public IP, online count and
 * connection duration, plus connect and disconnect buttons and the loading and privacy dialogs.
 * One LaunchedEffect waits for MainActivity to report the VPN service running. It then restores
 * the saved IP and start time from SharedPreferences and fetches the online count when PrivacyGate
 * allows it. After that it refreshes duration and speed once per second while TestApi.linkTime is
 * positive. When PrivacyGate is not agreed, both buttons park their action with savePendingAction
 * and show PrivacyDialog, which either runs or clears that action.
 */
package com.zalroza.app.ui.console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalroza.app.MainActivity
import com.zalroza.app.OpenUserAgreement
import com.zalroza.app.openPrivacyPolicyAction
import com.zalroza.app.R
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.theme.CustomColor
import com.zalroza.app.ui.widget.DashedLine
import com.zalroza.app.ui.widget.LoadingDialog
import com.zalroza.app.ui.widget.PrivacyDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ConsoleScreen(viewModel: MainViewModel, onToggle:()->Unit) {
    // These values are held with remember, so they survive recomposition but reset to these
    // placeholders whenever the screen re-enters composition; the effect below overwrites them.
    var currentIp by remember { mutableStateOf("0.0.0.0") }
    var currentOnline by remember { mutableStateOf("0") }
    var linkDuration by remember { mutableStateOf("00") }
    var currentSpeed by remember { mutableStateOf("上传:0b/S 下载:0B/S") }
    // Either button sets this when PrivacyGate is not agreed, and both dialog callbacks clear it.
    var showPrivacyDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // This is null when the context is not a MainActivity; then the effect skips the service wait
    // and restore, and the buttons' activity calls do nothing.
    val activity = context as? MainActivity

    // The scope is tied to this composition, so coroutines launched in it, including those started
    // by pending actions, are cancelled when ConsoleScreen leaves composition.
    val buttonScope = rememberCoroutineScope()

    // Keyed on Unit, the effect starts once each time ConsoleScreen enters composition and is
    // cancelled when it leaves; the 500 ms and 1 s delays are its cancellation points.
    LaunchedEffect(Unit) {
        // The service may still be starting (VPN consent pending), so wait for it before reading.
        while (activity != null && !activity.isVpnServiceRunning()) delay(500)
        // 如果VPN服务正在运行，尝试提取并恢复连接时间
        if (activity?.isVpnServiceRunning() == true) {
            currentIp = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("rtnPublicIp","")!!

            // 尝试从SharedPreferences恢复连接时间（VPN服务运行中，可直接恢复）
            val savedTime = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getLong("connectTime", 0)
            // Only a zero linkTime is filled, so a start time already held in memory wins over the
            // stored one; a stored 0, which is also the default when the key is absent, restores
            // nothing.
            if (savedTime > 0 && TestApi.linkTime == 0L) {
                TestApi.linkTime = savedTime
                Logger.i("ConsoleScreen", "恢复连接时间: ${savedTime}", "ui")
            }

            // 检查隐私政策是否已同意
            if (!PrivacyGate.isAgreed()) {
                Logger.w("ConsoleScreen", "用户未同意隐私政策，跳过网络相关操作", "ui")
            } else {
                Logger.d("ConsoleScreen", "更新P2P ID", "ui")
                try {
                    // The online count is fetched once the service runs, if the policy is agreed.
                    // On failure it keeps its previous value ("0" at start).
                    currentOnline = TestApi.getOnline()
                } catch (e: Exception) {
                    Logger.e("ConsoleScreen", "获取在线数失败", "ui", e)
                }
            }
        }
        // 连接期间每秒刷新连接时长和网速
        while (TestApi.linkTime >0){
            // Example: a linkTime 3,723,000 ms ago gives 0 days, 1 h, 2 min and 3 s, shown as "1
            // 小时 2 分 3 秒". The divisors are Int products below Int.MAX_VALUE, and dividing the
            // Long keeps each result a Long.
            val diffMillis = System.currentTimeMillis() - TestApi.linkTime
            val days = diffMillis / (1000 * 60 * 60 * 24)
            val hours = (diffMillis / (1000 * 60 * 60)) % 24
            val minutes = (diffMillis / (1000 * 60)) % 60
            val seconds = (diffMillis / 1000) % 60

            val sb = StringBuilder()
            // Each zero unit is skipped on its own, so 3,603,000 ms shows "1 小时 3 秒" with no
            // minutes part; seconds are always shown, even when 0.
            if (days > 0) sb.append("$days 天 ")
            if (hours > 0) sb.append("$hours 小时 ")
            if (minutes > 0) sb.append( "$minutes 分 ")
            sb.append("$seconds 秒")
            linkDuration = sb.toString()

            // TrafficStats totals cover all network interfaces on the device, so the speed is the
            // device-wide byte delta over the delay below, not only the tunnel's traffic.
            val rxBefore = android.net.TrafficStats.getTotalRxBytes()
            val txBefore = android.net.TrafficStats.getTotalTxBytes()
            // The delay both paces the loop and sets the sampling window, so each delta is bytes
            // per roughly one second. The loop condition is rechecked after each sample, so the
            // loop exits once linkTime is no longer positive and the last values stay shown.
            delay(1000)
            val rxAfter = android.net.TrafficStats.getTotalRxBytes()
            val txAfter = android.net.TrafficStats.getTotalTxBytes()

            val uploadSpeed = txAfter - txBefore
            val downloadSpeed = rxAfter - rxBefore
            currentSpeed ="上传:${formatSpeed(uploadSpeed)} 下载:${formatSpeed(downloadSpeed)}"
        }
    }

    Column  (){
        Column(modifier = Modifier
            .padding(16.dp)
            .background(
                CustomColor.secondaryBgColorEnd, shape = RoundedCornerShape(8.dp)
            )){
            Text(
                text = stringResource(R.string.current_speed),
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 16.dp,
                    end = 16.dp,
                    bottom = 4.dp
                ),
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = currentSpeed,
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 4.dp,
                    end = 16.dp,
                    bottom = 16.dp
                ),
                color = CustomColor.primaryTextColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            // Separates the speed lines from the three stat columns below.
            DashedLine(color = CustomColor.secondaryTextColor, thickness = 1f,10f, 5f)
            Row (modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)){
                // Equal weights split the row into three equal columns regardless of text length.
                Column(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.my_ip),
                        color=CustomColor.secondaryTextColor, fontSize = 10.sp
                    )
                    Text(
                        text = currentIp,
                        color=CustomColor.primaryTextColor, fontSize = 10.sp
                    )
                }
                Column(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.current_online),
                        color=CustomColor.secondaryTextColor, fontSize = 10.sp
                    )
                    Text(
                        text = currentOnline,
                        color=CustomColor.primaryTextColor, fontSize = 10.sp
                    )
                }
                Column(modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = stringResource(R.string.link_duration),
                        color=CustomColor.secondaryTextColor, fontSize = 10.sp
                    )
                    Text(
                        text = linkDuration,
                        color=CustomColor.primaryTextColor, fontSize = 10.sp
                    )
                }
            }
        }
        // Both button boxes share this gradient.
        val gradient = Brush.horizontalGradient(
            colors = listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd),
        )

        // The gradient is painted on the Box, and the Button inside fills it with a transparent
        // container, so the gradient shows through the button.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = gradient,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {

            Button(
                onClick = {
                    buttonScope.launch {
                        // 检查隐私政策是否已同意
                        if (!PrivacyGate.isAgreed()) {
                            Logger.i("ConsoleScreen", "用户点击连接，当前未同意隐私政策", "ui")
                            // The parked action calls prepareVpn after a 100 ms delay without
                            // checking the gate again. It runs only if the user agrees in
                            // PrivacyDialog and is dropped if they exit.
                            PrivacyGate.savePendingAction {
                                buttonScope.launch {
                                    delay(100)
                                    activity?.prepareVpn()
                                }
                            }
                            showPrivacyDialog = true
                            return@launch
                        }

                        Logger.i("ConsoleScreen", "用户点击连接按钮",  "ui")
                        // This line is reached only once the gate is agreed; with a null activity
                        // the click does nothing beyond the log.
                        activity?.prepareVpn()
                    }
                },
                modifier = Modifier
                    .fillMaxSize(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                )
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_power_on),
                    contentDescription = "连接",
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(stringResource(R.string.connect))
            }
        }

        Box(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = gradient,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Button(
                onClick = {
                    buttonScope.launch {
                        // 检查隐私政策是否已同意
                        if (!PrivacyGate.isAgreed()) {
                            Logger.i("ConsoleScreen", "用户点击断开，当前未同意隐私政策",  "ui")
                            // The disconnect action is deferred the same way as connect, but it
                            // runs with no extra delay once the user agrees.
                            PrivacyGate.savePendingAction {
                                buttonScope.launch {
                                    closeLinkInternal(viewModel =viewModel, activity = activity, onToggle = onToggle, context = context)
                                }
                            }
                            showPrivacyDialog = true
                            return@launch
                        }

                        closeLinkInternal(viewModel =viewModel, activity = activity, onToggle = onToggle, context = context)
                    }
                },
                modifier = Modifier
                    .fillMaxSize(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                )
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_power_off),
                    contentDescription = "断开",
                    modifier = Modifier.padding(end = 8.dp)
                )
                Text(stringResource(R.string.disconnect))
            }
        }

        // The dialog is driven by viewModel.isLoading, which closeLinkInternal sets; with an empty
        // onCancel, cancelling from the dialog changes nothing here.
        LoadingDialog(
            isLoading = viewModel.isLoading,
            onCancel = { }
        )

        // 隐私政策弹窗
        if (showPrivacyDialog) {
            // onAgree records agreement before running the pending action, so that action runs
            // with the gate already open. onExit drops the action, so a later agreement does not
            // replay it.
            PrivacyDialog(
                onAgree = {
                    PrivacyGate.agree()
                    showPrivacyDialog = false
                    PrivacyGate.executePendingActionOnMain()
                },
                onPrivacyClick = { activity?.let { openPrivacyPolicyAction(it)() } },
                onServiceClick = { activity?.let { OpenUserAgreement(it)() } },
                onExit = {
                    showPrivacyDialog = false
                    PrivacyGate.clearPendingAction()
                }
            )
        }
    }
}

// 内部关闭连接函数
suspend fun closeLinkInternal(viewModel: MainViewModel, activity: MainActivity?, onToggle: () -> Unit, context: android.content.Context) {
    // isLoading is set before any work so LoadingDialog shows during closeVpn; the finally block
    // resets it on success and on failure alike.
    viewModel.isLoading = true

    try {
        Logger.d("ConsoleScreen", "[来源:UI按钮] 开始停止VPN", "ui")
        // With a null activity this call is skipped, but onToggle still runs.
        activity?.closeVpn()
        Logger.d("ConsoleScreen", "VPN关闭完成", "ui")

        // onToggle runs only if closeVpn returned without throwing; an exception skips it and
        // shows the failure toast instead.
        onToggle()
        Logger.d("ConsoleScreen", "停止VPN完成", "ui")
    } catch (e: Exception) {
        e.printStackTrace()
        android.widget.Toast.makeText(context, "断开连接失败", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        viewModel.isLoading = false
    }
}

/**
 * Treats its input as bytes counted over one second and picks the largest unit that reaches 1: 512
 * gives "512 B/s", 1536 gives "1.50 KB/s" and 3,145,728 gives "3.00 MB/s". Negative values fall
 * through to the bytes branch, and format uses the default locale, so the decimal separator can
 * vary.
 */
fun formatSpeed(bytes: Long): String {
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return when {
        mb >= 1 -> "%.2f MB/s".format(mb)
        kb >= 1 -> "%.2f KB/s".format(kb)
        else -> "$bytes B/s"
    }
}
