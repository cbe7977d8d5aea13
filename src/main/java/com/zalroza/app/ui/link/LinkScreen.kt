/*
 * Builds a Compose screen where the user enters a code to fetch network entries, sees the saved
 * networks read from shared preferences under "hisNetWork", and connects to one of them. On first
 * composition it loads the saved list and, if the view model has not yet auto-connected, connects
 * to the first entry. Each action runs through PrivacyGate.checkAndExecuteSuspend, and a false
 * result opens the privacy dialog, whose agree button runs the action the gate held back. The
 * suspend helpers turn the view model's loading flag on around IO calls and show a toast when a
 * call throws. The saved-network list lives in one MutableState that both the fetch and the list
 * rows receive.
 */
package com.zalroza.app.ui.link

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalroza.app.MainActivity
import com.zalroza.app.OpenUserAgreement
import com.zalroza.app.R
import com.zalroza.app.openPrivacyPolicyAction
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.DataEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.theme.CustomColor
import com.zalroza.app.ui.widget.CustomTextField
import com.zalroza.app.ui.widget.LoadingDialog
import com.zalroza.app.ui.widget.PrivacyDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LinkScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val isLinking = viewModel.isLoading   // 连接请求进行中
    // The MutableState object is kept, not just the delegated value, so that openOrCloseLink and
    // LinkItem can write to it and trigger recomposition here.
    val histDataState = remember { mutableStateOf(listOf<DataEntity>()) }
    var histData by histDataState
    // Kept as an object for the same reason: non-composable launchers set its value to open the
    // dialog.
    val showPrivacyDialogState = remember { mutableStateOf(false) }
    var showPrivacyDialog by showPrivacyDialogState
    // Load saved networks and auto-connect once if any exist
    LaunchedEffect(Unit) {
        val hisList = getHisNetWork()
        histData = hisList
        // hasAutoConnected is set only inside the gated block, so while consent is missing the
        // flag stays false until that block actually runs.
        if (!viewModel.hasAutoConnected && hisList.isNotEmpty()) {
            val hasAgreed = PrivacyGate.checkAndExecuteSuspend {
                viewModel.hasAutoConnected = true
                linkNetWorkInternal(viewModel, context, hisList.first())
            }
            if (!hasAgreed) showPrivacyDialog = true
        }
    }
    Column {
        Text(text = stringResource(id = R.string.indenti_code),
            modifier = Modifier.padding(start = 13.dp, top = 13.dp, end = 0.dp, bottom = 0.dp),
            color = CustomColor.primaryTextColor,
            fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Holds the typed code; it is read only when the button is clicked and passed to
        // openOrCloseLink.
        var data by remember { mutableStateOf("") }
        CustomTextField(text = data, onValueChange = { data = it },
            modifier = Modifier.padding(start = 13.dp, top = 9.dp, end = 13.dp, bottom = 10.dp).fillMaxWidth()
                    .height(42.dp)
                    .background(color = CustomColor.secondaryBgColorEnd, shape = RoundedCornerShape(8.dp)),
            { Text(text = stringResource(id = R.string.indenti_code)) },
            onClea = { data = "" })
        Text(text = "💡没有识别码？请找网络管理员获取，或者自行从ExampleNet网页端管理平台自行配置网络",
            modifier = Modifier.padding(start = 23.dp, top = 0.dp, end = 23.dp, bottom = 15.dp).align(Alignment.Start),
            color = CustomColor.secondaryTextColor,
            fontSize = 12.sp, lineHeight = 16.sp)
        // Shown only while the view model reports a request in progress.
        if (isLinking) Text(text = stringResource(id = R.string.show_linking_prompt), modifier = Modifier.align(Alignment.CenterHorizontally),
            color = CustomColor.secondaryTextColor,
            fontSize = 13.sp)
        Box(modifier = Modifier.padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp).fillMaxWidth()
                .height(50.dp)
                .background(brush = Brush.horizontalGradient(colors = listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd)),
                    shape = RoundedCornerShape(8.dp)), contentAlignment = Alignment.TopStart) {
            Button(onClick = { openOrCloseLink(viewModel, context, histDataState, showPrivacyDialogState, data) },
                modifier = Modifier.fillMaxSize(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent)) {
                Text(stringResource(id = R.string.recent_link))
            }
        }
        Column(modifier = Modifier.padding(13.dp)) {
            Text(
                text = stringResource(id = R.string.recent_link),
                color = CustomColor.primaryTextColor,
                fontSize = 17.sp, fontWeight = FontWeight.Bold
            )
            LazyColumn(modifier = Modifier.fillMaxHeight()) {
                // Rows are built by index, and each LinkItem gets the shared list state and the
                // dialog state rather than a single entity.
                items(histData.size) { LinkItem(it, histDataState, viewModel, context, showPrivacyDialogState) }
            }
        }
    }
    // Visibility follows viewModel.isLoading, which the internal suspend functions switch on and
    // off.
    LoadingDialog(isLoading = viewModel.isLoading, onCancel = {})
    // Agree stores consent, hides the dialog and then runs the action the gate queued. Exit hides
    // the dialog and drops the queued action so it cannot run later. The policy and agreement
    // links open only when the context is a MainActivity.
    if (showPrivacyDialog) PrivacyDialog(onAgree = { PrivacyGate.agree(); showPrivacyDialog = false; PrivacyGate.executePendingActionOnMain() }, onExit = { showPrivacyDialog = false; PrivacyGate.clearPendingAction() }, onPrivacyClick = { (context as? MainActivity)?.let { openPrivacyPolicyAction(it)() } }, onServiceClick = { (context as? MainActivity)?.let { OpenUserAgreement(it)() } })
}
/**
 * Fetches the public IP and then the network for the entity on the IO dispatcher, in that order.
 * Any exception is logged and shown as a toast back on the caller's context. Loading is cleared
 * after the try/catch, so it resets on both success and failure.
 */
internal suspend fun linkNetWorkInternal(viewModel: MainViewModel, context: Context, dataEntity: DataEntity) {
    viewModel.setLoading(true)
    try {
        withContext(Dispatchers.IO) {
            TestApi.getPubIp()
            TestApi.getNetByUuid(context, dataEntity)
        }
    } catch (e: Exception) {
        Logger.e("LinkScreen", "连接网络失败", "ui", e)
        Toast.makeText(context, "连接失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
    viewModel.setLoading(false)
}

/**
 * Launches on a fresh Main scope that is not tied to the composition, so the work keeps running
 * after the screen leaves.
 */
internal fun linkNetWork(viewModel: MainViewModel, context: Context, showPrivacyDialog: MutableState<Boolean>, dataEntity: DataEntity) {
    CoroutineScope(Dispatchers.Main).launch {
        val hasAgreed = PrivacyGate.checkAndExecuteSuspend { linkNetWorkInternal(viewModel, context, dataEntity) }
        if (!hasAgreed) { showPrivacyDialog.value = true }
    }
}

/**
 * Uses the same fire-and-forget Main scope as linkNetWork. The typed code is captured at click
 * time.
 */
private fun openOrCloseLink(viewModel: MainViewModel, context: Context, histData: MutableState<List<DataEntity>>, showPrivacyDialog: MutableState<Boolean>, data: String) {
    CoroutineScope(Dispatchers.Main).launch {
        val hasAgreed = PrivacyGate.checkAndExecuteSuspend { openOrCloseLinkInternal(viewModel, context, histData, data) }
        if (!hasAgreed) { showPrivacyDialog.value = true }
    }
}

internal suspend fun openOrCloseLinkInternal(viewModel: MainViewModel, context: Context, histData: MutableState<List<DataEntity>>, data: String) {
    Logger.d("LinkScreen", "打开或关闭连接", "ui")
    viewModel.setLoading(true)
    try {
        withContext(Dispatchers.IO) {
            // On success the fetched entries replace the displayed list. If the call throws, the
            // previous list is left as it was.
            histData.value = TestApi.getNetworkInfo(context, data).toMutableList()
        }
    } catch (e: Exception) {
        Logger.e("LinkScreen", "获取网络信息失败", "ui", e)
        Toast.makeText(context, "获取网络信息失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
    viewModel.setLoading(false)
}
/**
 * Reads the saved JSON list, removes the first element equal to dataEntity by DataEntity equality,
 * writes the rest back and returns it. For example, stored [A, B] with B removed saves and returns
 * [A]. An empty stored string gives an empty list. Unlike getHisNetWork, a parse error propagates
 * to the caller.
 */
internal fun delHistLink(dataEntity: DataEntity): ArrayList<DataEntity> {
    val histData = ArrayList<DataEntity>()
    val sharedPreferences = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance()
    val str = sharedPreferences.getString("hisNetWork", "")!!
    val type = object : TypeToken<List<DataEntity>>() {}.type
    if (str.isNotEmpty()) histData.addAll(Gson().fromJson(str, type))
    histData.remove(dataEntity)
    SharedPreferenceUtil.getInstance().put("hisNetWork", histData)
    return histData
}
/**
 * Any read or parse failure is printed and swallowed, so the caller gets an empty list and the
 * screen skips auto-connect.
 */
private fun getHisNetWork(): ArrayList<DataEntity> {
    val histData = ArrayList<DataEntity>()
    try {
        val sharedPreferences = SharedPreferenceUtil.getInstance().getSharedPreferencesInstance()
        val str = sharedPreferences.getString("hisNetWork", "")!!
        val type = object : TypeToken<List<DataEntity>>() {}.type
        if (str.isNotEmpty()) histData.addAll(Gson().fromJson(str, type))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return histData
}
