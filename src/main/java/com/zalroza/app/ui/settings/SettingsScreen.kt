/*
 * Builds the settings panel: a column of gradient buttons for scanning, uploading logs, checking
 * for updates, opening the agreement pages, resetting node data and opening the customer centre,
 * plus a switch that stores the log-upload flag. The update flow runs through the top-level
 * download value and the openVersionDialog state; the dialog appears only when the state is true
 * and download is non-null. Confirming hands the entity's url to downloadAndInstall, which
 * enqueues a DownloadManager job and waits for its completion broadcast. installApk then installs
 * the file only if isSignedLikeThisApp finds the same package name and signature set as the
 * running app.
 */
package com.zalroza.app.ui.settings

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.navigation.NavHostController
import com.zalroza.app.R
import com.zalroza.app.Scanner
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.TestApi
import com.zalroza.app.net.VersionEntity
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.theme.CustomColor
import com.zalroza.app.ui.widget.PrivacyPolicyActivity
import com.zalroza.app.ui.widget.UpdateDialog
import kotlinx.coroutines.launch
import java.io.File

/**
 * Holds the version entry that the update dialog shows; both dialog callbacks reset it to null
 * when the dialog closes, so a stale entry is not shown again.
 */
var download: VersionEntity? = null

@Composable
fun SettingsScreen(
    context: Context = LocalContext.current,
    controller: NavHostController? = null,
    model: MainViewModel? = null,
) {
    // The scope is tied to this composition, so the log upload and update check launched from it
    // are cancelled when the screen leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    // Drives the update dialog below; it is passed to checkForUpdate and cleared by both dialog
    // callbacks.
    val openVersionDialog = remember { mutableStateOf(false) }
    // One gradient is shared by every button box; each Button gets a transparent container so the
    // gradient behind it shows through.
    val brush = Brush.horizontalGradient(
        colors = listOf(CustomColor.buttonColorStart, CustomColor.buttonColorEnd)
    )
    Column(
        modifier = Modifier
            .padding(13.dp)
            .wrapContentHeight()
            .background(
                color = CustomColor.secondaryBgColorEnd,
                shape = RoundedCornerShape(8.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows the app version name that DeviceUtil reads at composition time.
        Text(
            "当前版本:" + DeviceUtil.getAppVersionName(context), modifier = Modifier
                .padding(start = 13.dp, top = 16.dp, end = 13.dp, bottom = 13.dp), color = CustomColor.primaryTextColor
        )
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            // launchSingleTop keeps a repeated tap from stacking a second copy of the scanner
            // destination on the back stack; with a null controller the tap does nothing.
            Button(
                onClick = {
                    controller?.navigate(Scanner.route) { launchSingleTop = true }
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("扫码绑定") },
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Button(
                onClick = {
                    coroutineScope.launch {
                        // Runs in the composition scope, so leaving the screen cancels it.
                        saveRecentLogcat()
                    }
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("上传日志") },
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Button(
                onClick = {
                    coroutineScope.launch {
                        // Gets the model, context and dialog state so it can report its result
                        // back to this screen.
                        checkForUpdate(
                            model,
                            context,
                            openVersionDialog
                        )
                    }
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.check_version),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The red dot appears only when a model is present and its hasUpdate flag
                        // is true; a null model hides it.
                        if (model?.hasUpdate == true) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .background(Color.Red, CircleShape)
                            )
                        }
                    }
                }
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            // The title and url extras are read by PrivacyPolicyActivity; the privacy button below
            // uses the same extras with a different page.
            Button(
                onClick = {
                    val intent = Intent(context, PrivacyPolicyActivity::class.java)
                    intent.putExtra("title", "用户服务协议")
                    intent.putExtra("url", "https://www.policy-site.example/#/service")
                    context.startActivity(intent)
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("用户服务协议") },
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Button(
                onClick = {
                    val intent = Intent(context, PrivacyPolicyActivity::class.java)
                    intent.putExtra("title", "隐私政策")
                    intent.putExtra("url", "https://www.policy-site.example/#/privacy")
                    context.startActivity(intent)
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("隐私政策") },
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            // Runs on the main thread from the click handler, with no result shown on this screen.
            Button(
                onClick = {
                    TestApi.resetNodeID(context)
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("重置节点信息") },
            )
        }
        Box(
            modifier = Modifier
                .padding(start = 13.dp, top = 0.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp)
                .background(
                    brush = brush,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            // ACTION_VIEW leaves the choice of app to the system, usually a browser.
            Button(
                onClick = {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://saas.console-site.example"))
                    context.startActivity(intent)
                },
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                modifier = Modifier.fillMaxSize(),
                content = { Text("客户中心") },
            )
        }
        Row(
            modifier = Modifier
                .padding(start = 13.dp, top = 5.dp, end = 13.dp, bottom = 13.dp)
                .fillMaxWidth()
                .height(50.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "上传日志",
                color = CustomColor.primaryTextColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // The stored flag is read only once, when this state is first remembered; after that
            // the switch state is the source of truth and each toggle writes it back.
            val checked = remember {
                mutableStateOf(
                    SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getBoolean(
                        "lokiEnable",
                        false
                    )
                )
            }
            // The new value is saved right away, but, as the toast says, it only applies after the
            // next reconnect.
            Switch(
                checked = checked.value,
                onCheckedChange = { isChecked ->
                    checked.value = isChecked
                    SharedPreferenceUtil.getInstance().put("lokiEnable", checked.value)
                    Toast.makeText(context, "重新连接后生效", Toast.LENGTH_SHORT).show()
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = CustomColor.buttonColorStart,
                    uncheckedThumbColor = Color.LightGray,
                    uncheckedTrackColor = Color.Gray.copy(alpha = 0.3f),
                    uncheckedBorderColor = Color.Transparent
                )
            )
        }

    }
    // Both checks are needed: the dialog renders only if the state is true and download still
    // holds an entry.
    if (openVersionDialog.value) {
        download?.let {
            // A null versionName falls back to a fixed heading, and a null update text falls back
            // to an empty description.
            val name = it.versionName ?: "新版本发布啦！"
            val description = it.update ?: ""
            // The trailing false is passed by position as the dialog's last parameter.
            UpdateDialog(
                name,
                description,
                onDismiss = remember(openVersionDialog) {
                    {
                        // Clearing download together with the state stops the same entry from
                        // reappearing the next time the state turns true.
                        download = null
                        openVersionDialog.value = false
                    }
                },
                onConfirm = {
                    val url = it.url
                    if (url != null) {
                        // With a null url nothing is downloaded, but the dialog still closes.
                        downloadAndInstall(context, url, "update.apk")
                    }
                    download = null
                    openVersionDialog.value = false
                },
                false,
            )
        }
    }
}

/**
 * Enqueues the download, registers a one-shot receiver for that download's completion, and sets a
 * timeout that unregisters the receiver if no completion arrives. Any exception during setup, such
 * as DownloadManager.Request rejecting a URL whose scheme is not http or https, is caught and
 * shown as a download-address error toast instead of crashing.
 */
fun downloadAndInstall(context: Context, url: String, fileName: String) {
    try {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setTitle("正在下载更新")
        request.setDescription("新版本下载中...")
        // Keeps the system notification visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        // This is an app-specific external directory, so no storage permission is needed.
        // When fileName is taken, DownloadManager saves under a new name in the same directory;
        // installApk is given the name it reports.
        request.setDestinationInExternalFilesDir(
            context, Environment.DIRECTORY_DOWNLOADS, fileName
        )
        // Declares the APK MIME type so the completed download is typed as an installable package.
        request.setMimeType("application/vnd.android.package-archive") // 添加 MIME 类型
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned id is the only link between this call and its completion broadcast; the
        // receiver ignores broadcasts carrying any other id.
        val downloadId = manager.enqueue(request)

        // Shared by the receiver and the timeout so that only one of them unregisters. Both run on
        // the main thread, so the flag needs no locking.
        var isReceiverUnregistered = false

        // 定义接收器，用于监听下载完成广播
        val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            // Fires for every completed DownloadManager job, so it must filter by id.
            override fun onReceive(context: Context?, intent: Intent?) {
                val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // An id that does not match, or the -1 default, falls through and the receiver
                // stays registered.
                if (id == downloadId) {
                    // Setting the flag and unregistering before the query ensures that a second
                    // broadcast for this id, or the later timeout, does nothing.
                    isReceiverUnregistered = true
                    context?.unregisterReceiver(this)  // 注销接收器
                    // 仅安装下载成功的文件，文件名取下载管理器实际保存的名称
                    manager.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
                        if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            // The broadcast also fires on failure, so the status is checked first
                            // and only STATUS_SUCCESSFUL installs. The name comes from
                            // COLUMN_LOCAL_URI: if update.apk was taken and the manager saved to a
                            // URI ending in update-1.apk, the last segment update-1.apk is passed
                            // on and installApk resolves it in the same app downloads directory.
                            installApk(context!!, Uri.parse(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).lastPathSegment!!)   // 调用安装方法
                        }
                    }
                }
            }
        }

        // On API 33 and above the receiver is registered as not exported; on older versions the
        // exported flag is passed.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ContextCompat.RECEIVER_NOT_EXPORTED else ContextCompat.RECEIVER_EXPORTED
        )

        // 设置超时逻辑，超时后注销接收器
        Handler(Looper.getMainLooper()).postDelayed({
            // Skips the unregister if the receiver already handled its broadcast, because
            // unregistering twice throws.
            if (!isReceiverUnregistered) {
                isReceiverUnregistered = true
                try {
                    // Any failure here is only logged, so the timeout cannot crash the app.
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {
                    Logger.e("SettingsScreen", "超时注销接收器失败", "ui", e)
                }
            }
        }, 10 * 60 * 1000L) // 10分钟超时

        // Shown right after enqueueing, before the download starts.
        Toast.makeText(context, "正在下载更新！请稍后。", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "下载地址错误！", Toast.LENGTH_SHORT).show()
        e.printStackTrace()
    }
}

/**
 * Expects a bare file name inside the app's external downloads directory, the same place
 * downloadAndInstall saves to. A file that fails verification is deleted before anything is shown
 * to the user.
 */
fun installApk(context: Context, fileName: String) {
    // 获取下载到的文件路径
    val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)

    // 校验安装包的包名与签名是否与当前应用一致
    if (!isSignedLikeThisApp(context, file)) {
        // Deleting a rejected package keeps it from being installed later from this directory.
        file.delete()
        Toast.makeText(context, "安装包校验失败！", Toast.LENGTH_SHORT).show()
        return
    }

    // 使用 FileProvider 来获取文件的 URI
    val apkUri = FileProvider.getUriForFile(
        context,
        context.packageName + ".provider", // FileProvider authority
        file
    )

    // 使用 Intent 启动安装过程
    val intent = Intent(Intent.ACTION_VIEW)
    // The content URI plus the APK MIME type is what sends this intent to the system package
    // installer.
    intent.setDataAndType(apkUri, "application/vnd.android.package-archive") // 设置安装文件的 MIME 类型
    // NEW_TASK is needed because the context may not be an Activity, such as the receiver's
    // context; GRANT_READ lets the installer read the content URI.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION

    // 启动安装界面
    context.startActivity(intent)
}

/**
 * GET_SIGNATURES and PackageInfo.signatures are deprecated; the suppression covers their use
 * below.
 */
@Suppress("DEPRECATION")
private fun isSignedLikeThisApp(context: Context, file: File): Boolean {
    // Returns true only when the file parses as a package with this app's package name and a
    // non-empty signature set equal to the installed app's. Any exception counts as false.
    return try {
        // A missing path or a directory fails at once.
        if (!file.isFile) return false
        val pm = context.packageManager
        // A file that does not parse as a package gives null and fails.
        val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
        // A package with a different name is rejected even when its signatures match.
        if (archive.packageName != context.packageName) return false
        // Reads the signatures of the running app to compare against.
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archive.signatures?.toSet().orEmpty()
        val installedSignatures = installed.signatures?.toSet().orEmpty()
        // Sets ignore order and duplicates. One matching signature on each side passes; an
        // unsigned archive gives an empty set and fails even when the installed set is also empty.
        archiveSignatures.isNotEmpty() && archiveSignatures == installedSignatures
    } catch (e: Exception) {
        // Logs the exception and falls through to false, so installApk deletes the file and shows
        // a failure toast.
        Logger.e("SettingsScreen", "安装包校验异常", "ui", e)
        false
    }
}
