/*
 * Hosts the app's single Compose screen and drives the VPN lifecycle from it. The activity
 * registers itself with CommonCallbackHelper, and onCommonCallback turns string messages such as
 * service_start, service_close or service_start_notify into consent prompts, auto-connect
 * attempts, startVpn or closeVpn. startVpn binds and starts FsVPNService; the binding's
 * onServiceConnected starts a peer polling loop that feeds MainViewModel, and closeVpn tears down
 * the loops, the binding and the shared flags in a fixed order. The Compose tree reads
 * selectedTabIndex and ViewModel state, routes between link, setting and the scanner destination
 * through navController, and shows update, privacy and battery dialogs over the scaffold.
 */
package com.zalroza.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.service.quicksettings.TileService
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.MulticastHelper
import com.zalroza.app.helper.ServerConfig
import com.zalroza.app.helper.ServerStateHolder
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.DataEntity
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.net.VersionEntity
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.console.ConsoleScreen
import com.zalroza.app.ui.link.LinkScreen
import com.zalroza.app.ui.scanner.ScannerScreen
import com.zalroza.app.ui.settings.SettingsScreen
import com.zalroza.app.ui.theme.AppGradientBrush
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.mapPeerStatus
import com.zalroza.app.ui.theme.FsvpnTheme
import com.zalroza.app.ui.widget.BatteryOptimizationBottomSheet
import com.zalroza.app.ui.widget.BottomBar
import com.zalroza.app.ui.widget.TransparentLogOverlay
import com.zalroza.app.ui.widget.PrivacyDialog
import com.zalroza.app.ui.widget.UpdateDialog
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity(), CommonCallbackHelper.CommonCallback {

    /**
     * Calls TestApi.sendHeartbeat every 20 seconds on lifecycleScope until stopHeartbeat cancels
     * the job or the lifecycle ends; a failed send is only logged, so one network error does not
     * end the heartbeat.
     */
    private fun startHeartbeat() {
        heartbeatJob = lifecycleScope.launch {
            while (isActive) {
                try {
                    TestApi.sendHeartbeat()
                } catch (e: Exception) {
                    Logger.e(tag, "发送心跳失败", MODULE, e)
                }
                delay(20_000)
            }
        }
    }

    /**
     * Runs Fsvpn.discoverMDNSServices with a null first argument and 0 on lifecycleScope and
     * stores the job in peerLoopJob, so stopPeerLoop or the next startPeerLoop cancels this scan
     * as well.
     */
    fun scanner(){
        peerLoopJob = lifecycleScope.launch {
            Logger.d(tag, "开始扫描mDNS服务", MODULE)
            Fsvpn.discoverMDNSServices(null, 0)
            Logger.d(tag, "mDNS扫描结果", MODULE)
        }
    }

    /**
     * One-shot peer refresh: fetches the peer list and the online route members, hands both to
     * viewModel.saveList, then builds one DetailEntity per peer for viewModel.setList. The ping
     * and state tasks of a peer run on Dispatchers.IO, and its row awaits them before map moves to
     * the next peer, so peers are handled one after another.
     */
    fun getPeer(){
        peerLoopJob = lifecycleScope.launch {
            Logger.d(tag, "开始获取对等节点", MODULE)
            try {
                 val list = TestApi.getPeers()

                 val fsPeers=TestApi.getOnlineRouteMembers()
                 // A null result from getOnlineRouteMembers, or null fields in it, becomes empty
                 // route and relay lists rather than an error.
                 viewModel.saveList(list,fsPeers?.routeMembers?: emptyList(),fsPeers?.relays?: emptyList())
                 viewModel.setList(list.map {
                         entity->
                         val ms = async (Dispatchers.IO){pingPeer(entity, this@MainActivity)}
                         // The state task receives the ping Deferred itself rather than its value,
                         // so it is started before the ping has finished.
                         val s = async (Dispatchers.IO){peerStateDeferred(ms,entity)}
                         // For the local node the type is the fixed local label and s is never
                         // awaited; every row's ping is the awaited value followed by ms, so a
                         // result of 35 shows as 35ms.
                         return@map DetailEntity(
                             name = entity.name,
                             ip = entity.ip,
                             os = entity.os,
                             status = mapPeerStatus(entity.status),
                             type = if (entity.node_id == TestApi.nodeId) "本机" else s.await(),
                             ping = "${ms.await()}ms",
                             endpoint = entity.endpoint,
                             updateAt = entity.update_at
                         )
                     }
                 )
            } catch (e: Exception) {
                // Any failure, including one thrown by a row's await, skips setList for this run,
                // so the ViewModel's displayed list is not replaced.
                Logger.e(tag, "获取对等节点失败", MODULE, e)
            }
        }
    }

    private val callbackTag = "golog"

// --- VPN Content Contracts ---

    private val vpnContent =
        registerForActivityResult(VpnContent()) { b: Boolean? ->
            Logger.d(tag, "VPN权限请求结果", MODULE)
            // Result of the consent dialog launched by prepareVpn: a grant binds and starts the
            // service, a refusal does nothing further here.
            if (b!!) {
                startVpn()
            }
        }

    /**
     * Used by onPrivacyAgreed to show the consent dialog ahead of time; the empty callback ignores
     * the outcome, so nothing is started from here.
     */
    private val vpn =
        registerForActivityResult(VpnContent()) { }

    /**
     * Result for the service_start message: a grant starts the VPN and calls viewModel.saveVpnApi
     * on an IO coroutine that is not tied to the activity lifecycle, while a refusal turns the
     * loading state off.
     */
    private val vpnContentApi =
        registerForActivityResult(VpnContent()) { b: Boolean? ->
            Logger.d(tag, "VPN权限请求结果(API)", MODULE)
            if (b!!) {
                startVpn()
                CoroutineScope(Dispatchers.IO).launch {  viewModel.saveVpnApi() }
            } else {
                viewModel.setLoading(false)
            }
        }

    /**
     * Polls peers for as long as the job is active. Each pass waits 10 seconds, fetches the peer
     * list and the route members independently, saves them and refreshes ping and state through
     * refreshPeers, then waits 50 more seconds, so a full pass repeats about every 60 seconds plus
     * the fetch time. onServiceConnected starts it.
     */
    private fun startPeerLoop() {
        peerLoopJob?.cancel()   // a new binding replaces the loop of the previous one
        peerLoopJob = lifecycleScope.launch {
            while (isActive) {
                Logger.d(tag, "开始对等节点循环", MODULE)
                delay(10_000)
                try {
                    var list: List<MemberEntity> = emptyList()

                    // 1. 获取对等节点列表
                    try {
                        // A failed fetch leaves list empty, which skips the rest of the pass
                        // below.
                        list = TestApi.getPeers()
                    } catch (e: Exception) {
                        Logger.e(tag, "获取对等节点列表失败", MODULE, e)
                    }

                    // 2. 获取在线路由成员
                    val fsPeers = try {
                        // Route members are optional: on failure fsPeers is null and saveList
                        // receives empty route and relay lists.
                        TestApi.getOnlineRouteMembers()
                    } catch (e: Exception) {
                        Logger.e(tag, "获取在线路由成员失败", MODULE, e)
                        null
                    }

                    if (list.isEmpty()){
                        // continue jumps back to the loop check and skips the trailing 50-second
                        // delay, so after an empty or failed peer fetch the next attempt comes
                        // about 10 seconds later instead of 60.
                        continue
                    }
                    viewModel.saveList(list,fsPeers?.routeMembers?: emptyList(),fsPeers?.relays?: emptyList())
                    try {
                        // coroutineScope completes only after any coroutines refreshPeers starts
                        // in it, and a failure among them is rethrown here to be logged instead of
                        // cancelling peerLoopJob.
                        coroutineScope {
                            refreshPeers(this@MainActivity, list)
                        }
                    } catch (e: Exception) {
                        Logger.e(tag, "协程执行失败", MODULE, e)
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    // The outer catch covers saveList and anything else outside the inner blocks,
                    // so the loop still reaches its 50-second delay.
                    Logger.e(tag, "对等节点循环失败", MODULE, e)
                    e.printStackTrace()
                }
                delay(50_000)
            }
        }
    }

    /**
     * Cancels whatever job peerLoopJob holds, which may be the polling loop, a getPeer run or a
     * scanner run, and clears the field so a repeated call does nothing.
     */
    private fun stopPeerLoop() {
        Logger.d(tag, "停止对等节点循环", MODULE)
        peerLoopJob?.cancel()
        peerLoopJob = null
    }

    /**
     * Cancels the heartbeat loop and clears the field; calling it when no heartbeat runs only
     * logs.
     */
    private fun stopHeartbeat() {
        Logger.d(tag, "停止心跳", MODULE)
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * Tracks the binding made in startVpn; isBound and vpnService are only changed here and in
     * releaseVpnBinding.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Logger.i(tag, "VPN服务已连接", MODULE)
            // If the binder is not a FsVPNService.LocalBinder, vpnService stays null while isBound
            // is still set and the loop still starts, so closeVpn then takes its direct
            // Fsvpn.close branch.
            vpnService = (service as? FsVPNService.LocalBinder)?.getService()
            isBound = true
            startPeerLoop()
        }

        // This does not stop the peer loop; only closeVpn, onDestroy and the next binding's
        // startPeerLoop cancel it.
        override fun onServiceDisconnected(name: ComponentName?) {
            // With vpnService null, a later closeVpn closes Fsvpn directly instead of through the
            // service.
            vpnService = null
            isBound = false
        }
    }

    /**
     * Module name passed with each Logger call in this activity, next to tag.
     */
    val MODULE= "main"

    /**
     * Assigned in AppScreen on each composition; rememberNavController keeps the same controller
     * across recompositions, and pageTo and AppContent read it, so it cannot be used before
     * setContent has composed.
     */
    lateinit var navController: NavHostController
    /**
     * Compose state, so a change from pageTo or from the route LaunchedEffect recomposes the
     * bottom bar.
     */
    private  var selectedTabIndex by mutableIntStateOf(0)
    private var selectedRoute by mutableStateOf("link")
    /**
     * Assigned in onCreate before setContent and handleIntent, both of which read it.
     */
    lateinit var viewModel: MainViewModel
    val tag = "MainLog"
    private var heartbeatJob: Job? = null
    private var peerLoopJob: Job? = null
    /**
     * Non-null only while serviceConnection holds a LocalBinder; closeVpn uses it to choose how to
     * close the tunnel.
     */
    private var vpnService: FsVPNService? = null
    /**
     * Guards unbindService in releaseVpnBinding so each binding is unbound at most once.
     */
    private var isBound: Boolean = false
    /**
     * Created at the end of onCreate, after setContent, and passed as a nullable reference to
     * ScannerScreen.
     */
    var multicastHelper: MulticastHelper? = null
    /**
     * Order matters here: the orientation is set first, the activity registers as a
     * CommonCallback, the ViewModel is fetched before setContent and handleIntent use it, and
     * FsVPNService.syncVpnStatus runs before the first composition.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // LOCKED is replaced at once by the size-based choice below.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED

        // 根据屏幕尺寸设置屏幕方向
        setOrientationByScreenSize()

        // Registration goes through a new helper instance while dispatch loops read the
        // class-level CommonCallbackHelper.mCommonCallbacks; onDestroy removes this activity the
        // same way.
        CommonCallbackHelper().addCommonCallback(this)
        enableEdgeToEdge()

        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

        // 启动时同步 VPN 状态
        FsVPNService.syncVpnStatus(this@MainActivity)

        setContent {
            AppScreen()
        }

        // The launch intent is handled here and later ones in onNewIntent, so tile notifications
        // and shared files are processed whether or not the activity already existed.
        val intent = intent
        if (intent != null) {
            setIntent(intent)
            handleIntent(intent)
        }
        multicastHelper = MulticastHelper(this@MainActivity)
    }

    /**
     * 根据屏幕尺寸设置屏幕方向
     * 平板设备使用横屏，手机设备使用竖屏
     */
    private fun setOrientationByScreenSize() {
        // smallestScreenWidthDp is the shorter screen side in dp and does not change on rotation;
        // for example 411 gives portrait and 800 gives landscape.
        val size = resources.configuration.smallestScreenWidthDp

        // 判断是否为平板设备（smallestScreenWidthDp >= 600 通常为平板）
        val isTablet = size >= 600

        requestedOrientation = if (isTablet) {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Reached only for configuration changes the activity handles itself; otherwise the activity
     * is recreated and onCreate picks the orientation again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // 屏幕尺寸变化时重新设置方向
        setOrientationByScreenSize()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the launch intent.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Tile actions are rebroadcast to every registered callback and return before any file
     * handling. ACTION_SEND reads the stream extra and ACTION_VIEW the data URI, both only when a
     * MIME type is set; a resulting URI goes to viewModel.processSharedFile.
     */
    private fun handleIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data
        val type = intent.type
        var sharedFileUri: Uri? = null
        if ("service_start_notify" == action) {
            Logger.d(tag, "收到磁贴启动通知", MODULE)
            // 发送通知到其他模块
            for (callback in CommonCallbackHelper.mCommonCallbacks) {
                // This activity receives the message too, since onCreate registered it before
                // handleIntent runs, and its service_start_notify branch starts the auto-connect
                // from saved history.
                callback.onCommonCallback("service_start_notify", null)
            }
            return
        } else if ("service_close_notify" == action) {
            Logger.d(tag, "收到磁贴关闭通知", MODULE)
            // 发送关闭通知到其他模块
            for (callback in CommonCallbackHelper.mCommonCallbacks) {
                callback.onCommonCallback("service_close_notify", null)
            }
            return
        }
        if (Intent.ACTION_SEND == action && type != null) {
            // The as? cast turns a missing or non-Uri extra into null, so no file is processed.
            sharedFileUri = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            Logger.d(tag, "收到分享文件URI", MODULE)
        } else if (Intent.ACTION_VIEW == action && type != null) {
            sharedFileUri = data
            Logger.d(tag, "收到查看文件URI", MODULE)
        } else {
            Logger.d(tag, "正常启动", MODULE)
        }
        if (sharedFileUri != null) {
            Logger.d(tag, "处理分享文件", MODULE)
            viewModel.processSharedFile(sharedFileUri)
        }
    }

    override fun onStop() {
        super.onStop()
        // Clears the pending shared-file URI each time the activity leaves the foreground.
        viewModel.clearSharedFileUri()
    }

    /**
     * Root composable: keeps dialog flags and the log buffer in remembered state, starts effects
     * for the battery check and log collection, the daily update check, shared files and tab
     * resetting, then lays out the scaffold; the overlays are composed after it so they draw on
     * top.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun AppScreen() {
        var showBottomSheet by remember { mutableStateOf(false) }
        val sharedFileUri by viewModel.sharedFileUri.collectAsState()
        var showLogs by remember { mutableStateOf(false) }
        // Starts with a single Log: header entry and grows with every line from
        // FsVPNService.logFlow; remember keeps it across recompositions but not across activity
        // recreation.
        val logEntries = remember { mutableStateListOf("Log:") }
        val showUpdateDialog = remember { mutableStateOf(false) }
        val updateInfo = remember { mutableStateOf<VersionEntity?>(null) }
        
        val showPrivacyDialog = remember {
            // Read once at first composition; after that only the dialog's actions change the
            // flag.
            mutableStateOf(!SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getBoolean("privacy_agreed", false))
        }

        LaunchedEffect(Unit) {

            if (!DeviceUtil.isBatteryOptimizationIgnored(this@MainActivity)) {
                showBottomSheet = true
            }
            // collect does not return while the flow stays active, so this effect keeps collecting
            // for as long as AppScreen is composed; the battery check has to come before it.
            FsVPNService.logFlow.collect { logEntries.add(it) }
        }

        // 每天检查一次更新
        LaunchedEffect(Unit) {
            // The check is skipped when the stored lastUpdateCheckDate equals today formatted as
            // yyyy-MM-dd, and the formatted value is passed on to checkUpdate.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Date())
            val lastCheck = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("lastUpdateCheckDate", "")!!
            if (today != lastCheck) {
                withContext(Dispatchers.IO) {
                    checkUpdate(today,updateInfo, showUpdateDialog)
                }
            }
        }

        // 处理分享文件URI
        LaunchedEffect(sharedFileUri) {
            handleSharedFileUri(sharedFileUri)
        }

        navController = rememberNavController()
        // currentRoute follows the back stack, so it drives both the title and the tab reset
        // below, including after the back key.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = navBackStackEntry?.destination?.route
        // 返回键回到线路页时，底栏选中项随之回到线路
        LaunchedEffect(currentRoute) { if (currentRoute == "link") selectedTabIndex = 0 }

        // Get system UI controller for status bar styling
        val systemUiController = rememberSystemUiController()

        // SideEffect runs after every successful composition, so the transparent bar colour and
        // light icons are reapplied on each recomposition.
        SideEffect {
            systemUiController.setSystemBarsColor(
                color = Color.Transparent,
                darkIcons = false  // 白色状态栏文字
            )
        }

        // enableEdgeToEdge draws behind the system bars, so navigationBarsPadding keeps the bottom
        // bar clear of the navigation bar while the top bar pads itself with statusBarsPadding.
        Scaffold(
            modifier = Modifier.navigationBarsPadding(),
            topBar = { AppTopBar(currentRoute) },
            bottomBar = {
                AppBottomBar()
            },
            content = { Box(Modifier.padding(it)) { AppContent() } }
        )
        if (showBottomSheet) {
            BatteryOptimizationBottomSheet(
                onDismiss = { showBottomSheet = false },
            )
        }

        if (showLogs) {
            TransparentLogOverlay(logEntries = logEntries, onDismiss = { showLogs = false })
        }

        // The dialog needs both the flag and a non-null updateInfo; a missing version name falls
        // back to a default headline and missing notes to empty text.
        if (showUpdateDialog.value) {
             val info = updateInfo.value
             if (info != null) {
                 UpdateDialog(
                     info.versionName ?: "新版本发布啦！",
                     info.update ?: "",
                     { showUpdateDialog.value = false },
                     downloadUpdateAction(this, showUpdateDialog, info),
                     false
                 )
             }
        }

        // Only onAgree hides the dialog; the links leave it showing and exit closes the activity.
        if (showPrivacyDialog.value) {
            PrivacyDialog(
                onAgree = agreePrivacyAction(this, showPrivacyDialog),
                onPrivacyClick = openPrivacyPolicyAction(this),
                onServiceClick = OpenUserAgreement(this),
                onExit = CloseActivity(this)
            )
        }
    }

    /**
     * Thin wrapper that delegates to autoCheckUpdate; AppScreen calls it on Dispatchers.IO.
     */
    private suspend fun checkUpdate(
        today: String,  updateInfo: MutableState<VersionEntity?>,
        showDialog: MutableState<Boolean>
    ){
        autoCheckUpdate(today, updateInfo, showDialog)
    }

    private fun handleSharedFileUri(uri: Uri?) {
        // A null URI, as after onStop clears it, is ignored.
        if (uri != null) {
            // 调用viewModel的方法处理文件
            viewModel.processSharedFile(uri)
        }
    }

    private fun startUpdate(info: VersionEntity) {
        Logger.d(tag, "开始执行升级任务: ${info.downloadApkUrl}", MODULE)
    }

    @Composable
    private fun AppTopBar(currentRoute: String?) {
        // Null or unknown routes, including the moment before navigation settles, fall back to the
        // link title; the scanner route uses Scanner.label.
        val title = when (currentRoute) {
            "link" -> "线路"
            "setting" -> "设置"
            "service" -> "服务"
            "about" -> "关于"
            Scanner.route -> Scanner.label
            else -> "线路"
        }

        // The gradient comes from the background modifier, and the Surface colour is transparent
        // so the brush shows through.
        Surface(
            modifier = Modifier.fillMaxWidth().background(brush = AppGradientBrush), color = Color.Transparent,
            tonalElevation = 0.dp,  // 阴影
        ) {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .statusBarsPadding(),
            ) {
                // 主内容
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .background(Color.Transparent),
                    contentAlignment = Alignment.CenterStart
                ) {
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.align(Alignment.Center)
                        )
                    }
                }

            }
        }
    }

    @Composable
    private fun AppBottomBar() {
        // Index 0 maps to link, 1 to setting and anything else to link; tapping index 2, for
        // example, navigates to link while selectedTabIndex becomes 2.
        BottomBar(
            selectedIndex = selectedTabIndex,
            onTabSelected = { index ->
                val route = when (index) {
                    0 -> "link"
                    1 -> "setting"
                    else -> "link"
                }
                pageTo(index, navController, route)
            }
        )
    }
    @Composable
    private fun AppContent() {
        // Forward navigation slides the new page in from the right over 200 ms while the old one
        // leaves left in 100 ms; back navigation reverses both directions over 220 ms.
        NavHost(
            navController = navController,
            startDestination = "link",
            modifier = Modifier.fillMaxSize().background(brush = AppGradientBrush),
            enterTransition = {
                slideInHorizontally(
                    initialOffsetX = { it },
                    animationSpec = tween(200)
                )
            },
            exitTransition = {
                slideOutHorizontally(
                    targetOffsetX = { -it },
                    animationSpec = tween(100)
                )
            },
            popEnterTransition = {
                slideInHorizontally(
                    initialOffsetX = { -it }, // 从左边进入（后退时）
                    animationSpec = tween(220)
                )
            },
            popExitTransition = {
                slideOutHorizontally(
                    targetOffsetX = { it }, // 向右离开（后退时）
                    animationSpec = tween(220)
                )
            }
        ) {
            composable("link") {
                // With showComponent false the console is shown, and its callback switches to
                // LinkScreen; startVpn sets the flag back to false.
                if (viewModel.showComponent) {
                    LinkScreen(viewModel)
                } else {
                    ConsoleScreen(viewModel) { viewModel.showComponent = true }
                }
            }
            composable("setting") {
                SettingsScreen(controller = navController, model = viewModel)
            }
            // The bottom bar never selects this route; SettingsScreen receives navController and
            // can navigate here.
            composable(Scanner.route) {
                ScannerScreen(multicastHelper)
            }
        }
    }
    /**
     * popUpTo targets the start destination "link", so each tab's state is saved when it is left
     * and restored when it is selected again.
     */
    fun pageTo(index: Int, navController: NavHostController, dest: String) {
        // The tab index changes before navigate is called, so the bar highlight does not wait for
        // the transition.
        selectedTabIndex = index
        navController.navigate(dest) {
            launchSingleTop = true // 防止创建多个实例
            // inclusive false keeps link itself on the stack, so back from setting returns to
            // link, where the route LaunchedEffect resets the tab to 0.
            popUpTo("link") {
                saveState = true // 保存当前页面状态
                inclusive = false
            }
            restoreState = true
        }
        selectedRoute=dest
    }

    /**
     * Registered as a field because registerForActivityResult has to be called before the activity
     * is started.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
        if (isGranted) {
            Logger.d(tag, "存储权限已授予", MODULE)
        } else {
            Logger.w(tag, "存储权限被拒绝", MODULE)
        }
    }

    /**
     * Returns at once on Android 11 and later. Below that it asks for WRITE_EXTERNAL_STORAGE only
     * when it is not granted and no rationale is due, so after a denial that calls for a rationale
     * no request is made.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return
        }
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
            && !shouldShowRequestPermissionRationale(permission)) {
            requestPermissionLauncher.launch(permission)
        }
    }

    /**
     * Runs the device cache init and the storage and multicast requests, then shows the VPN
     * consent dialog through vpn if needed; its result is ignored, so no VPN is started here.
     */
    fun onPrivacyAgreed() {
        // 1. Init Device Cache
        DeviceUtil.initDeviceCache(this)
        
        // 2. 请求存储和组播权限
        requestPermission()
        requestMulticastPermission()
        // 3. Prepare VPN
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpn.launch(intent)
        }else{
            Logger.d(tag, "VPN已准备就绪", MODULE)
        }

    }

    /**
     * When consent is still needed, startVpn waits for a grant in vpnContent's callback; otherwise
     * the VPN starts at once.
     */
    internal fun prepareVpn() {
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnContent.launch(intent)
        } else {
            Logger.d(tag, "VPN已准备就绪", MODULE)
            startVpn()
        }
    }

    /**
     * 绑定并启动FsVPNService
     */
    private fun startVpn() {
        Logger.i(tag, "启动VPN服务", MODULE)
        val serviceIntent = Intent(this, FsVPNService::class.java)
        // BIND_AUTO_CREATE creates the service for the binding and leads to onServiceConnected,
        // which starts the peer loop; startService as well keeps the service running after the
        // activity unbinds, until stopService in closeVpn.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE)
        startService(serviceIntent)
        // Loading and showComponent are reset right away, before the binding has connected.
        viewModel.setLoading(false)
        viewModel.setShowComponent(false)
    }

    /**
     * 检测逻辑委托给FsVPNService的状态检测方法
     */
    fun isVpnServiceRunning(): Boolean {
        // True when either the service's own flag or the system reports an active VPN.
        return FsVPNService.isConnected || FsVPNService.isSystemVpnActive(this)
    }

    /**
     * Teardown order: stop the loops, close the API client (unless the session is kept for a
     * restart), close the tunnel through the bound service (or directly when unbound), unbind,
     * update the shared state and the tile, and only then stop the service.
     */
    fun closeVpn(endSession: Boolean = true) {
        stopPeerLoop()
        stopHeartbeat()

        // 关闭 API 客户端
        if (endSession) try {
            // Called with endSession false from service_close, so TestApi stays open for the
            // restart.
            TestApi.close()
        } catch (e: Exception) {
            Logger.e(tag, "关闭 TestApi 失败", MODULE, e)
        }

        // When bound, the service's close handles the tunnel; when unbound the activity closes
        // Fsvpn itself, resets ServerStateHolder and saves the default server port.
        if (vpnService != null) {
            vpnService?.close()
        }else{
            try {
                Fsvpn.close()
                // coreRunning is cleared only if Fsvpn.close returns without throwing.
                FsVPNService.coreRunning = false
            } catch (e: Exception) {
                Logger.e(tag, "关闭 Fsvpn 失败", MODULE, e)
            }
            ServerStateHolder.reset()
            ServerConfig.saveServerPort(ServerConfig.DEFAULT_SERVER_PORT)
        }
        releaseVpnBinding()
        // The in-memory flag and the vpn_connected preference are cleared before the tile refresh
        // is requested, so anything woken by that request reads the disconnected state.
        FsVPNService.isConnected = false

        val prefs = SharedPreferenceUtil.getInstance()
        prefs.put("vpn_connected", false)

        // 请求磁贴刷新状态
        try {
            val tileComponentName = ComponentName(this, VpnTileService::class.java)
            // requestListeningState asks the system to bind the tile service so it can refresh its
            // display.
            TileService.requestListeningState(this, tileComponentName)
        } catch (e: Exception) {
            Logger.e(tag, "请求TileService监听状态失败", MODULE, e)
        }
        // 发送特殊通知到其他模块
        for (callback in CommonCallbackHelper.mCommonCallbacks) {
            callback.onCommonCallback("tile_update_state", null)
        }

        // The service is stopped 500 ms after the rest of the teardown, on the main thread; it is
        // already unbound, so stopService is what lets the started service be destroyed.
        Handler(Looper.getMainLooper()).postDelayed({
            stopService(Intent(this@MainActivity, FsVPNService::class.java))
        }, 500)
    }

    /**
     * Drops vpnService first, then unbinds at most once; the isBound guard avoids unbindService's
     * IllegalArgumentException for a connection that is not bound, and any other failure is only
     * logged.
     */
    private fun releaseVpnBinding() {
        vpnService = null
        if (isBound) {
            try {
                unbindService(serviceConnection)
            } catch (e: Exception) {
                Logger.e(tag, "解绑服务失败", MODULE, e)
            }
            isBound = false
        }
    }

    /**
     * Unbinds but does not call stopService, so a VPN started through startService keeps running
     * after the activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPeerLoop()
        stopHeartbeat()
        releaseVpnBinding()
        CommonCallbackHelper().removeCommonCallback(this)
    }

    private fun pageToSetting() {
    }

    fun pageToLink() {
    }
    /**
     * Dispatch point for string messages sent through CommonCallbackHelper; data is ignored in
     * every branch. service_start, go_config and api_success run on the caller's thread, while
     * api_fail and service_only_start post to the main looper.
     */
    override fun <T> onCommonCallback(msg: String, data: T) {

        when (msg) {
            "service_close" -> {
                Logger.d(tag, "[来源:配置变化] 收到服务关闭命令", MODULE)
                viewModel.setLoading(true)
                // The IO coroutine only switches back to Main, so closeVpn runs on a later
                // main-thread turn after this callback has returned.
                CoroutineScope(Dispatchers.IO).launch {

                    // UI 交互：更新界面
                    withContext(Dispatchers.Main) {
                        closeVpn(endSession = false)   // a restart keeps the login session
                    }
                }
            }
            "service_start" -> {
                Logger.d(tag, "收到服务启动命令", MODULE)
                viewModel.setLoading(false)

                val vpnIntent = VpnService.prepare(this)
                // If consent is needed, the result goes to vpnContentApi; otherwise prepareVpn
                // asks again, gets null and starts the VPN directly, so saveVpnApi runs only after
                // a granted dialog.
                if (vpnIntent != null) {
                    vpnContentApi.launch(vpnIntent)
                } else {
                    prepareVpn()
                }
            }

            "service_start_notify" -> {
                Logger.d(tag, "收到服务启动通知", MODULE)

                // A missing or blank history entry or a parse error leaves the list empty, and the
                // branch then does nothing.
                var hisNetWork = ArrayList<DataEntity>()
                try {
                    val json = SharedPreferenceUtil.getInstance()
                        .sharedPreferencesInstance.getString("hisNetWork", "")?:""
                    val gson = Gson()
                    val listType = object : TypeToken<ArrayList<DataEntity>>() {}.type
                    if(json.isNotEmpty()){
                        hisNetWork.addAll(gson.fromJson<ArrayList<DataEntity>>(json, listType))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if(hisNetWork.isNotEmpty()){
                    Logger.d(tag, "首次进入自动连接", MODULE)

                    // Only the first saved network is used; the flag records that this launch's
                    // auto-connect has happened.
                    viewModel.setHasAutoConnected(true)
                    viewModel.setLoading(true)

                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // A thrown failure clears loading on the main thread; on success
                            // loading is left on here.
                            TestApi.getNetByUuid(this@MainActivity,hisNetWork.get(0))
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // UI 交互：自动连接失败
                            withContext(Dispatchers.Main) {
                                viewModel.setLoading(false)
                            }
                        }
                    }
                }
            }

            "go_config" -> {
                Logger.d(tag, "收到GO配置命令", MODULE)
                // Does nothing while no service is bound.
                vpnService?.connect()
            }

            "api_success" -> {
                Logger.i(tag, "API调用成功", MODULE)
                pageToSetting()
            }

            "api_fail" -> {
                // UI 交互：显示失败提示
                Handler(Looper.getMainLooper()).post {
                    viewModel.setLoading(false)
                    Toast.makeText(this@MainActivity, "连接失败", Toast.LENGTH_SHORT).show()
                }
            }

            "service_only_start" -> {
                Logger.d(tag, "收到仅启动服务命令", MODULE)
                // UI 交互：启动 VPN 服务
                Handler(Looper.getMainLooper()).post {
                    viewModel.setHasAutoConnected(true)   // a link made counts as the launch's auto-connect
                    prepareVpn()
                    // Loading is cleared even when prepareVpn is still waiting for the consent
                    // dialog.
                    viewModel.setLoading(false)
                    viewModel.setShowComponent(false)
                }
            }
            "service_close_notify" -> {
                Logger.d(tag, "[来源:磁贴服务] 收到服务关闭通知", MODULE)
                viewModel.setLoading(true)
                viewModel.setHasAutoConnected(true)   // the link form must not undo the tile's disconnect
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                         withContext(Dispatchers.Main) {
                             onVpnStopped()
                         }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        withContext(Dispatchers.Main) {
                            // If onVpnStopped throws, the full closeVpn runs instead, which also
                            // closes the TestApi session.
                            closeVpn()
                        }
                    }
                }
            }
        }
    }
    
    // 权限请求码
    private val PERMISSION_REQUEST_CODE = 100
    
    /**
     * 请求组播权限
     * 仅在Android 10到Android 12L之间请求CHANGE_WIFI_MULTICAST_STATE权限
     */
    private fun requestMulticastPermission() {
        // Requested only on API 29 through 32; the result arrives in onRequestPermissionsResult
        // under PERMISSION_REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            val permission = Manifest.permission.CHANGE_WIFI_MULTICAST_STATE
            requestPermissions(arrayOf(permission), PERMISSION_REQUEST_CODE)
        }
    }
    
    /**
     * 处理权限请求结果
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the first result is checked, matching the single permission requested; an empty
            // array, as for an interrupted request, counts as a denial.
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // 权限被拒绝的处理
                Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Passes the intent from VpnService.prepare through unchanged and maps RESULT_OK to true and
     * any other code, including a cancel, to false, so the Boolean? callbacks never receive null.
     */
    class VpnContent : ActivityResultContract<Intent, Boolean?>() {
        override fun createIntent(context: Context, input: Intent): Intent {
            return input
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }
}
