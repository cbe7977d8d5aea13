/*
 * Runs the device's VPN tunnel as an Android VpnService. On creation it loads or creates a private
 * key in a JSON config file. connect() then reads the peer list, route list and assigned address
 * saved in shared preferences, builds the TUN interface with VpnService.Builder, and passes its
 * file descriptor plus JSON-encoded peers, relays and STUN servers to Fsvpn.start. After a
 * successful start it saves the connection state, starts a local file server in the background,
 * takes a partial WakeLock and runs a heartbeat loop that reports to TestApi and logs diagnostics.
 * close() undoes these steps in a fixed order and stops the service, and onDestroy calls it while
 * the core is still running. Connection state is shared through the companion's isConnected and
 * coreRunning, which other components read without binding.
 */
package com.zalroza.app

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.service.quicksettings.TileService

import androidx.core.content.ContextCompat

import com.telnebex.fsvpn.fsvpn.Config
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.FsvpnClientHelper
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.ServerConfig
import com.zalroza.app.helper.ServerStateHolder
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.net.OnlineRouteMembers
import com.zalroza.app.net.TestApi
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * connect() runs from onCreate, so creating the service starts the tunnel unless isConnected is
 * already true.
 */
class FsVPNService : VpnService() {

    /**
     * Logger tag for every message from this class; MODULE is the third argument to each Logger
     * call.
     */
    private val tag = "FSVPN_DEBUG"

    private val MODULE = "vpn"
    
    // Binder for service connection
    private val binder = LocalBinder()
    private var port = 42000L
    /**
     * Main dispatcher with a SupervisorJob, so a failing child such as the file server start or
     * the heartbeat does not cancel its siblings. Cancelled in onDestroy, which also stops any
     * heartbeat or file server coroutines still running in it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    companion object {
        // Wait after each heartbeat attempt before the next one. With 20000 ms and the every-fifth
        // check in startHeartbeat, status sampling happens about every 100 s plus send time.
        private const val HEARTBEAT_INTERVAL_MS = 20000L

        // Keeps the last 100 lines for collectors that subscribe late, so a screen that starts
        // collecting after connect still sees recent messages; only log() emits into it.
        private val _logFlow = MutableSharedFlow<String>(replay = 100)
        val logFlow: SharedFlow<String> = _logFlow

        // Process-wide connection flag. It is set true only after Fsvpn.start succeeds, set false
        // by close() and by a failed start, and overwritten by syncVpnStatus. connect() returns
        // early while it is true, and the heartbeat loop runs only while it is true.
        var isConnected = false

        // Go 核心已启动且尚未关闭
        @Volatile
        internal var coreRunning = false

        // Reports coreRunning, which lets onDestroy decide whether close() is still needed. The
        // flag becomes true after Fsvpn.start and becomes false only after Fsvpn.close returns
        // without throwing.
        fun isCoreRunning(): Boolean = coreRunning

        /**
         * 检测系统是否存在活跃的VPN连接
         * @param context 应用上下文
         * @return true=系统有VPN连接, false=无VPN连接
         */
        fun isSystemVpnActive(context: Context): Boolean {
            // Returns true if any network reports VPN transport, so a VPN owned by another app
            // also counts. Networks with null capabilities are skipped, and the result is false
            // when none match.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            // 遍历所有网络，查找VPN类型的网络
            for (network in cm.allNetworks) {
                val capabilities = cm.getNetworkCapabilities(network)
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
                    Logger.i("VPNService", "检测到系统VPN连接活跃", "vpn")
                    return true
                }
            }
            
            return false
        }

        /**
         * 同步VPN状态
         * 检测系统是否存在VPN连接，并结合保存的状态
         */
        fun syncVpnStatus(context: Context) {
            // 1. 检测系统是否存在VPN连接
            val systemVpnActive = isSystemVpnActive(context)

            // 2. 获取历史保存的状态（作为备用）
            val sharedPreferenceUtil = SharedPreferenceUtil.getInstance()
            // Saved flag written by connect() and close(), false when never written. The result is
            // the OR of both sources: a system VPN with a false saved flag, or no system VPN with
            // a true saved flag, both give isConnected=true.
            val savedState = sharedPreferenceUtil.sharedPreferencesInstance.getBoolean("vpn_connected", false)

            // 3. 系统检测到VPN或保存的状态为已连接，即视为已连接
            isConnected = systemVpnActive || savedState

            Logger.i("VPNService", "VPN状态同步完成，isConnected=$isConnected", "vpn")
        }
    }
    
    /**
     * Prefixes the message with local time to the millisecond, e.g. "[14:03:07.512] text". It
     * emits on a coroutine because emit is a suspend function.
     */
    private fun log(message: String) {
        val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val logMessage = "[$timestamp] $message"
        serviceScope.launch {
            _logFlow.emit(logMessage)
        }
    }

    /**
     * Set only by a successful establish() in connect(). close() and checkVpnInterfaceStatus can
     * run before that, and their try/catch and isInitialized check cover the uninitialized case.
     */
    private lateinit var vpnInterface: ParcelFileDescriptor
    private lateinit var config: JSONObject
    /**
     * Private key taken from config or generated in loadConfig. After loadConfig it is non-empty
     * and at least 32 characters long, and connect passes it to the Fsvpn Config.
     */
    private var pk: String? = null

    // 心跳机制
    private var heartbeatJob: Job? = null

    // WakeLock，防止系统休眠
    private var wakeLock: PowerManager.WakeLock? = null

    // 电源管理器（用于监控屏幕状态）
    private lateinit var powerManager: PowerManager

    // 屏幕状态监听器
    private var screenStateReceiver: ScreenStateReceiver? = null

    /**
     * Returns the same LocalBinder for every intent, so bound callers in this process get the
     * service object itself and call connect(), close() or the heartbeat methods directly.
     */
    override fun onBind(intent: Intent?): IBinder {
        Logger.i(tag, "[生命周期] VPN服务绑定，intent=$intent", MODULE)
        return binder
    }

    /**
     * getService returns this running instance, so bound callers act on the same fields and scope
     * as the service.
     */
    inner class LocalBinder : Binder() {
        fun getService(): FsVPNService = this@FsVPNService
    }

    /**
     * Order matters here. powerManager must be set before registerScreenStateReceiver and
     * logScreenState read it, and loadConfig must set pk before connect() builds the Fsvpn Config.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.i(tag, "[生命周期] VPN服务创建开始", MODULE)

        // 初始化电源管理器（用于监控屏幕状态）
        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        Logger.i(tag, "[生命周期] 电源管理器初始化完成", MODULE)

        // 注册屏幕状态监听器
        registerScreenStateReceiver()

        // 记录初始屏幕状态
        logScreenState()

        loadConfig()
        Logger.i(tag, "[生命周期] VPN服务创建完成，准备连接", MODULE)
        // Auto-connect when service is created
        if (!isConnected) {
            connect()
        } else {
            Logger.i(tag, "[生命周期] VPN已处于连接状态，跳过connect()", MODULE)
        }
    }

    /**
     * Connecting happens in onCreate, not here; this method only logs. START_REDELIVER_INTENT asks
     * the system to recreate the service and redeliver the last intent if the process is killed. A
     * recreated service connects again through onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.i(tag, "[生命周期] VPN服务启动命令，intent=$intent, flags=$flags, startId=$startId", MODULE)
        // This flag is set when the intent being delivered is a redelivery after such a restart.
        if (flags and START_FLAG_REDELIVERY != 0) {
            Logger.i(tag, "[生命周期] VPN服务由系统重启（可能是Always-on VPN）", MODULE)
        }
        return START_REDELIVER_INTENT
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logger.w(tag, "[生命周期] VPN服务解绑，intent=$intent", MODULE)
        return super.onUnbind(intent)
    }

    /**
     * Tears down in this order: receiver, then heartbeat, then close() only while the core is
     * still running, so a close() a caller already made is not repeated. The scope is cancelled
     * last.
     */
    override fun onDestroy() {
        Logger.e(tag, "[生命周期] VPN服务销毁开始，当前连接状态isConnected=$isConnected", MODULE)

        // 注销屏幕状态监听器
        unregisterScreenStateReceiver()

        // 停止心跳
        stopHeartbeat()
        Logger.i(tag, "[生命周期] 心跳已停止", MODULE)

        // 未经close()销毁（如VPN权限被撤销、系统停止服务）时，关闭隧道并释放WakeLock
        if (coreRunning) close()
        
        serviceScope.cancel()
        Logger.i(tag, "[生命周期] 协程作用域已取消", MODULE)
        
        super.onDestroy()
        Logger.e(tag, "[生命周期] VPN服务销毁完成", MODULE)
    }

    /**
     * Steps run in a fixed order, and each failure is logged while the rest continue. The order
     * is: stop the heartbeat and WakeLock, persist the disconnected state and clear connectTime,
     * stop Fsvpn, reset the file server state, close the TUN descriptor, clear underlying
     * networks, then stopSelf. Because isConnected turns false before Fsvpn.close, a heartbeat
     * loop still running exits at its next check even if cancellation lags.
     */
    fun close() {
        Logger.i(tag, "[关闭] 开始VPN关闭流程", MODULE)
        // Logs stack frames 1 to 5 so the log shows which path called close().
        Logger.i(tag, "[关闭] close()调用来源: ${Thread.currentThread().stackTrace.slice(1..5).joinToString("\n") { it.toString() }}", MODULE)

        // 停止心跳机制
        Logger.i(tag, "[关闭] 停止心跳机制", MODULE)
        stopHeartbeat()

        // 释放 WakeLock
        releaseWakeLock()

        // 先更新连接状态并持久化
        Logger.i(tag, "[关闭] 更新连接状态: isConnected=false", MODULE)
        isConnected = false
        SharedPreferenceUtil.getInstance().put("vpn_connected", false)
        SharedPreferenceUtil.getInstance().put("connectTime",0L)
        Logger.i(tag, "[关闭] 状态已持久化", MODULE)
        
        // 停止底层隧道
        Logger.i(tag, "[关闭] 停止Fsvpn底层隧道", MODULE)
        try {
            Fsvpn.close()
            // coreRunning is cleared only when Fsvpn.close returns normally. If it throws, the
            // flag stays true and onDestroy calls close() again.
            coreRunning = false
            FsvpnClientHelper.markClientCleared("VPN关闭")
            Logger.i(tag, "[关闭] Fsvpn底层隧道停止成功", MODULE)
        } catch (e: Exception) {
            Logger.e(tag, "[关闭] 停止Fsvpn底层隧道失败", MODULE, e)
        }

        // 重置文件服务器状态
        Logger.i(tag, "[关闭] 重置文件服务器状态", MODULE)
        // Lets the next startFileServer pass its already-running check. The saved port goes back
        // to the default, so the next start tries that port first.
        ServerStateHolder.isServerRunning = false
        ServerConfig.saveServerPort(ServerConfig.DEFAULT_SERVER_PORT)
        Logger.i(tag, "[关闭] 文件服务器状态已重置", MODULE)

        Logger.i(tag, "[关闭] 关闭VPN接口", MODULE)
        try {
            // If connect never established an interface, the lateinit access throws and lands in
            // this catch, so close() can be called before any connect.
            vpnInterface.close()
            Logger.i(tag, "[关闭] VPN接口关闭成功", MODULE)
        } catch (e: Exception) {
            Logger.e(tag, "[关闭] 关闭VPN接口失败", MODULE, e)
        }
        
        Logger.i(tag, "[关闭] 解除网络关联", MODULE)
        try {
            // Passing null makes the VPN follow the system default network again.
            setUnderlyingNetworks(null)
            Logger.i(tag, "[关闭] 网络关联解除成功", MODULE)
        } catch (e: Exception) {
            Logger.e(tag, "[关闭] 解除网络关联失败", MODULE, e)
        }
        
        Logger.i(tag, "[关闭] 停止服务自身", MODULE)
        stopSelf()
        Logger.i(tag, "[关闭] close()方法执行完毕", MODULE)
    }

    /**
     * Returns early while isConnected is true. It reads three preference strings: routeMembers
     * (JSON list of NodeOnlineMembers), onlinePeers (JSON list of MemberEntity) and rtnPublicIp in
     * "address/prefix" form; an empty string leaves the matching list empty. An interface failure
     * returns without starting Fsvpn, and a Fsvpn start failure resets the state and closes the
     * interface.
     */
    fun connect() {
        Logger.i(tag, "[连接] 开始VPN连接流程", MODULE)
        Logger.i(tag, "[连接] 当前连接状态: isConnected=$isConnected", MODULE)
        
        if (isConnected) {
            Logger.w(tag, "[连接] VPN已连接，跳过重复连接", MODULE)
            return
        }

        Logger.i(tag, "[连接] 开始加载配置", MODULE)
        val sharedPreferenceUtil = SharedPreferenceUtil.getInstance()
        val offlineRoute = sharedPreferenceUtil.sharedPreferencesInstance.getString("routeMembers", "")!!
        val offlinePeers = sharedPreferenceUtil.sharedPreferencesInstance.getString("onlinePeers", "")!!
        val rtnPublicIp = sharedPreferenceUtil.sharedPreferencesInstance.getString("rtnPublicIp", "")!!
        Logger.i(tag, "[连接] 配置加载完成: route=$offlineRoute, peers数量=${if (offlinePeers.isNotEmpty()) Gson().fromJson<List<MemberEntity>>(offlinePeers, object : TypeToken<List<MemberEntity>>() {}.type).size else 0}, rtnPublicIp=$rtnPublicIp", MODULE)

        // Parse peers & routes
        val listPeers = arrayListOf<MemberEntity>()
        // If parsing throws, nothing is added and listPeers stays empty; connect goes on with
        // routes only.
        if (offlinePeers.isNotEmpty()) {
            try {
                val type = object : TypeToken<List<MemberEntity>>() {}.type
                listPeers.addAll(Gson().fromJson(offlinePeers, type))
                Logger.i(tag, "[连接] 对等节点列表解析完成，共${listPeers.size}个节点", MODULE)
            } catch (e: Exception) {
                Logger.e(tag, "[连接] 解析对等节点列表失败", MODULE, e)
            }
        } else {
            Logger.w(tag, "[连接] 对等节点列表为空", MODULE)
        }
        
        var routeNodes = arrayListOf<OnlineRouteMembers.NodeOnlineMembers>()
        // Same rule for routes: a parse failure leaves routeNodes empty and connect continues.
        if (offlineRoute.isNotEmpty()) {
            try {
                val routeType = object : TypeToken<List<OnlineRouteMembers.NodeOnlineMembers>>() {}.type
                routeNodes.addAll(Gson().fromJson(offlineRoute, routeType))
                Logger.i(tag, "[连接] 路由成员列表解析完成，共${routeNodes.size}条路由", MODULE)
            } catch (e: Exception) {
                Logger.e(tag, "[连接] 解析路由成员列表失败", MODULE, e)
            }
        } else {
            Logger.w(tag, "[连接] 路由成员列表为空", MODULE)
        }

        Logger.i(tag, "[连接] 开始构建VPN配置Builder", MODULE)
        // Fixed tunnel settings: two DNS servers, one IPv4 and one IPv6; a blocking descriptor for
        // the core to read and write; unmetered on Android 10 and later; and MTU 1420.
        val builder = Builder().apply {
            addDnsServer("223.5.5.5")
            addDnsServer("2400:3200::1")
            setSession("VPN-Demo")
            setBlocking(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setMetered(false)
                Logger.d(tag, "[连接] 设置Metered=false (Android 10+)", MODULE)
            }
            setMtu(1420)
            Logger.d(tag, "[连接] 设置MTU=1420", MODULE)
        }
        
        try {
            val ip = rtnPublicIp.split("/")[0]
            val prefix = rtnPublicIp.split("/")[1].toInt()
            builder.addAddress(ip, prefix)
            Logger.i(tag, "[连接] 添加VPN地址: $ip/$prefix", MODULE)
        } catch (e: Exception) {
            Logger.e(tag, "[连接] 添加VPN地址失败: $rtnPublicIp", MODULE, e)
        }
        
        for (member in routeNodes) {
            try {
                val ip = member.route_cidr!!.split("/")[0]
                val prefix = member.route_cidr!!.split("/")[1].toInt()
                builder.addRoute(ip, prefix)
                Logger.d(tag, "[连接] 添加路由: $ip/$prefix", MODULE)
            } catch (e: Exception) {
                Logger.e(tag, "[连接] 添加路由失败: ${member.route_cidr}", MODULE, e)
            }
        }
        
        for (p in listPeers) {
            try {
                val ip = p.ip!!.split("/")[0]
                val prefix = p.ip!!.split("/")[1].toInt()
                builder.addRoute(ip, prefix)
                Logger.d(tag, "[连接] 添加对等节点路由: $ip/$prefix", MODULE)
            } catch (e: Exception) {
                Logger.e(tag, "[连接] 添加对等节点路由失败: ${p.ip}", MODULE, e)
            }
        }
        
        Logger.i(tag, "[连接] VPN配置Builder构建完成，准备建立VPN接口", MODULE)
        try {
            // establish() returns null when the app is not prepared as the VPN app. The failure is
            // logged and connect() returns before Fsvpn starts, so isConnected stays false.
            vpnInterface = builder.establish() ?: throw IllegalStateException("无法初始化vpnInterface")
            Logger.i(tag, "[连接] VPN接口建立成功，fd=${vpnInterface.fd}", MODULE)
        } catch (e: IllegalStateException) {
            Logger.e(tag, "[连接] VPN接口建立失败：无法初始化vpnInterface", MODULE, e)
            return
        } catch (e: Exception) {
            Logger.e(tag, "[连接] VPN接口建立异常", MODULE, e)
            return
        }

        Logger.i(tag, "[连接] 开始构建Fsvpn配置", MODULE)
        // peers, relays and stunServers are JSON array strings built by loadPeers, loadRelays and
        // loadStunServers. tunFileDescriptor passes the established TUN fd to the core.
        val vpnConfig = Config().apply {
            privateKey = pk
            tunFileDescriptor = vpnInterface.fd.toLong()
            peers = loadPeers(listPeers, routeNodes)
            relays = loadRelays()
            localAddr = rtnPublicIp.split("/")[0]
            stunServers = loadStunServers()
            this.lokiEnable = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getBoolean("lokiEnable", false)
            this.localAddr = TestApi.rtnPublicIp
        }
        Logger.i(tag, "[连接] Fsvpn配置构建完成，localAddr=${vpnConfig.localAddr}, lokiEnable=${vpnConfig.lokiEnable}", MODULE)

        Logger.i(tag, "[连接] 准备启动Fsvpn隧道", MODULE)
        try {
            // State changes only after start returns: coreRunning, then connectTime, then
            // isConnected and the saved flag. isConnected must be true before startHeartbeat,
            // because the heartbeat loop exits at once when the flag is false.
            Fsvpn.start(vpnConfig)
            coreRunning = true
            Logger.i(tag, "[连接] Fsvpn启动成功", MODULE)
            SharedPreferenceUtil.getInstance().put("connectTime", System.currentTimeMillis())
            Logger.i(tag, "[连接] 连接时间已记录", MODULE)
            
            // 底层启动成功后再更新状态
            isConnected = true
            SharedPreferenceUtil.getInstance().put("vpn_connected", true)
            Logger.i(tag, "[连接] 连接状态更新为: isConnected=true", MODULE)

            // 启动本地文件服务器（必须在 VPN 连接成功后）
            startFileServer()

            // 获取 WakeLock 防止系统休眠
            acquireWakeLock()
            // 启动心跳机制，保持连接活跃
            startHeartbeat()
            Logger.i(tag, "[连接] 心跳机制已启动", MODULE)

            // 通知 TileService 更新图块
            try {
                // requestListeningState asks the system to bind VpnTileService so the tile can
                // refresh. A failure is only logged, because the tunnel is already up.
                val tileComponentName = ComponentName(this, VpnTileService::class.java)
                TileService.requestListeningState(this, tileComponentName)
                Logger.i(tag, "[连接] TileService监听状态已请求更新", MODULE)
            } catch (e: Exception) {
                Logger.e(tag, "[连接] 请求TileService监听状态失败", MODULE, e)
            }

            // 通知回调监听器状态变化
            CommonCallbackHelper.mCommonCallbacks.forEach {
                // Every registered callback gets "tile_update_state" with a null payload. This
                // happens after the state is saved, so listeners that read isConnected see true.
                it.onCommonCallback("tile_update_state", null)
            }
            Logger.i(tag, "[连接] 已通知所有回调监听器", MODULE)
        } catch (e: Exception) {
            // Reached when Fsvpn.start or a later step in this block throws. The connection state
            // is reset to disconnected and the interface is closed, with any close error ignored.
            Logger.e(tag, "[连接] Fsvpn启动失败", MODULE, e)
            isConnected = false
            SharedPreferenceUtil.getInstance().put("vpn_connected", false)
            Logger.i(tag, "[连接] 连接状态更新为: isConnected=false", MODULE)
            // 关闭已建立的VPN接口，流量不再被导入无人读取的隧道
            runCatching { vpnInterface.close() }
        }
        Logger.i(tag, "[连接] connect()方法执行完毕", MODULE)
    }

    /**
     * 启动本地文件服务器
     *
     * 在 VPN 连接成功后调用。
     * 使用协程异步启动，不阻塞当前线程。
     */
    private fun startFileServer() {
        // Runs on IO so the delay, directory setup and upload do not block the main thread. The
        // shared serverMutex plus isServerRunning make a second call return without starting
        // another server, whether the first start is still running or already succeeded.
        // return@launch inside withLock still releases the lock.
        serviceScope.launch(Dispatchers.IO) {
            // 使用互斥锁确保只有一个协程能进入启动逻辑
            ServerStateHolder.serverMutex.withLock {
                Logger.i(tag, "[文件服务] 获取启动锁，准备启动", MODULE)

                // 检查服务器是否已在运行
                if (ServerStateHolder.isServerRunning) {
                    Logger.w(tag, "[文件服务] 已在运行，跳过重复启动", MODULE)
                    return@launch
                }

                // 标记为运行中
                ServerStateHolder.isServerRunning = true
                Logger.i(tag, "[文件服务] 已标记为运行中", MODULE)

                try {
                    // 等待 VPN 接口稳定
                    Logger.i(tag, "[文件服务] 等待VPN接口稳定...", MODULE)
                    delay(3000)

                    // 创建存储目录
                    val downloadDir = android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS
                    )
                    // Public Downloads/serverFileDirectory is passed to runFileServer. A failed
                    // mkdirs is only logged, and the start continues.
                    val targetFile = File(downloadDir, "serverFileDirectory")
                    if (!targetFile.exists()) {
                        val created = targetFile.mkdirs()
                        if (created) {
                            Logger.i(tag, "[文件服务] 存储目录创建成功: ${targetFile.absolutePath}", MODULE)
                        } else {
                            Logger.w(tag, "[文件服务] 存储目录创建失败: ${targetFile.absolutePath}", MODULE)
                        }
                    }

                    // 创建 TUS 目录
                    val filesDir = getExternalFilesDir(null) ?: cacheDir
                    // Uses the app-specific external files dir, or cacheDir when
                    // getExternalFilesDir returns null. That directory holds tus-locks and
                    // LocalTasks/task.db.
                    val tusDir = File(filesDir, "tus-locks")
                    if (!tusDir.exists()) {
                        val created = tusDir.mkdirs()
                        if (created) {
                            Logger.i(tag, "[文件服务] TUS目录创建成功: ${tusDir.absolutePath}", MODULE)
                        } else {
                            Logger.w(tag, "[文件服务] TUS目录创建失败: ${tusDir.absolutePath}", MODULE)
                        }
                    }

                    // 创建任务数据库目录
                    val dbDir = File(filesDir, "LocalTasks")
                    if (!dbDir.exists()) {
                        if (dbDir.mkdirs()) {
                            Logger.i(tag, "[文件服务] 任务数据库目录创建成功: ${dbDir.absolutePath}", MODULE)
                        }
                    }
                    val dbPath = File(dbDir, "task.db").absolutePath

                    // 获取端口并检查可用性
                    var port = ServerConfig.getServerPort()
                    Logger.i(tag, "[文件服务] 使用端口: $port", MODULE)

                    // If the saved port is taken, findAvailablePort searches starting from it. A
                    // result of 0 or less aborts the start and clears isServerRunning. Otherwise
                    // the new port is saved and stays in use until close() resets it to the
                    // default.
                    if (!ServerConfig.isPortAvailable(port)) {
                        Logger.w(tag, "[文件服务] 端口 $port 被占用，寻找可用端口", MODULE)
                        port = ServerConfig.findAvailablePort(port)
                        if (port <= 0) {
                            Logger.e(tag, "[文件服务] 没有可用端口，启动失败", MODULE)
                            ServerStateHolder.isServerRunning = false
                            return@launch
                        }
                        ServerConfig.saveServerPort(port)
                        Logger.i(tag, "[文件服务] 使用新端口: $port", MODULE)
                    }

                    // 在子协程中启动服务器（不阻塞当前协程）
                    Logger.i(tag, "[文件服务] 启动服务器: 0.0.0.0:$port", MODULE)
                    // Child coroutine of this launch, so the lock block goes on to the endpoint
                    // upload without waiting for runFileServer. serviceScope.cancel in onDestroy
                    // cancels it as well.
                    launch(Dispatchers.IO) {
                        runFileServer("0.0.0.0", port, dbPath, targetFile)
                    }
                    Logger.i(tag, "[文件服务] 启动成功", MODULE)


                    // 端点上报
                    val rtnPublicIp = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("rtnPublicIp", "")!!
                    val localIP = rtnPublicIp.substringBefore("/", "")

                    if (localIP.isNotEmpty()) {
                        try {
                            val endpoint = "$localIP:$port"
                            // 上报到服务端
                            TestApi.uploadId(endpoint)
                            Logger.i(tag, "[文件服务] 端点上报成功: $endpoint", MODULE)
                        } catch (e: Exception) {
                            Logger.e(tag, "[文件服务] 端点上报失败", MODULE, e)
                        }
                    } else {
                        Logger.w(tag, "[文件服务] 本地IP为空，跳过端点上报", MODULE)
                    }

                } catch (e: Exception) {
                    Logger.e(tag, "[文件服务] 启动失败", MODULE, e)
                    ServerStateHolder.isServerRunning = false
                }
            }
        }
    }

    /**
     * 启动心跳机制
     *
     * 每20秒向服务端发送心跳，发送失败时执行连接诊断。
     */
    fun startHeartbeat() {
        // Always cancels a previous job first, so calling this twice never leaves two loops. The
        // loop sends, logs, then waits HEARTBEAT_INTERVAL_MS. It ends when isConnected is false at
        // the top of an iteration or when the job is cancelled.
        Logger.i(tag, "[心跳] 准备启动心跳机制", MODULE)
        if (heartbeatJob != null) {
            Logger.w(tag, "[心跳] 心跳已在运行，先停止旧的心跳", MODULE)
        }
        stopHeartbeat()

        heartbeatJob = serviceScope.launch(Dispatchers.IO) {
            var heartbeatCount = 0
            Logger.i(tag, "[心跳] 心跳机制启动成功，间隔=${HEARTBEAT_INTERVAL_MS}ms", MODULE)

            while (isConnected) {
                heartbeatCount++
                try {
                    val heartbeatStartTime = System.currentTimeMillis()
                    TestApi.sendHeartbeat()

                    val heartbeatDuration = System.currentTimeMillis() - heartbeatStartTime

                    // 每5次心跳检查一次系统状态（避免日志过多）
                    if (heartbeatCount % 5 == 0) {
                        val systemVpnActive = isSystemVpnActive(this@FsVPNService)
                        val isInteractive = powerManager.isInteractive
                        val isDeviceIdle = powerManager.isDeviceIdleMode

                        if (!systemVpnActive) {
                            Logger.w(tag, "[诊断] 心跳正常但系统VPN未激活！heartbeatCount=$heartbeatCount, latency=${heartbeatDuration}ms, screenOn=$isInteractive, deviceIdle=$isDeviceIdle", MODULE)
                        }

                        // 记录屏幕状态
                        Logger.i(tag, "[状态] 心跳检查 - 屏幕状态: $isInteractive, 空闲模式: $isDeviceIdle, 连接状态: $isConnected", MODULE)
                    }

                    // 低频心跳只记录 debug 日志
                    Logger.d(tag, "[心跳] 心跳发送成功，次数=$heartbeatCount, 延迟=${heartbeatDuration}ms", MODULE)
                } catch (e: Exception) {
                    // A failed send only runs diagnostics. The loop keeps going and never
                    // disconnects on its own.
                    Logger.e(tag, "[心跳] 发送心跳失败，次数=$heartbeatCount", MODULE, e)
                    handleHeartbeatFailure()
                }
                withTimeoutOrNull(HEARTBEAT_INTERVAL_MS) {
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            }
            Logger.i(tag, "[心跳] 心跳机制停止（isConnected=$isConnected）", MODULE)
        }
    }

    /**
     * 停止心跳机制
     */
    fun stopHeartbeat() {
        // apply returns the non-null Job, so the warning after ?: is logged only when no job
        // existed. Cancellation takes effect at the loop's next suspension point, such as the
        // delay.
        heartbeatJob?.apply {
            cancel()
            heartbeatJob = null
            Logger.i(tag, "[心跳] 心跳已停止", MODULE)
        } ?: Logger.w(tag, "[心跳] 心跳未运行，无需停止", MODULE)
    }

    /**
     * 处理心跳失败
     */
    private suspend fun handleHeartbeatFailure() {
        // isConnected can already be false here if close() ran while the failed send was in
        // progress.
        if (isConnected) {
            Logger.w(tag, "[心跳] 心跳失败，当前连接状态isConnected=$isConnected", MODULE)
            // 只执行诊断检查，不自动断开
            performConnectionDiagnostics()
        } else {
            Logger.w(tag, "[心跳] 心跳失败，但连接已断开，无需处理", MODULE)
        }
    }

    /**
     * 执行连接诊断
     *
     * 只检查系统VPN状态、网络类型等基本信息，不主动断开连接。
     */
    private fun performConnectionDiagnostics() {
        // Only logs three things: the system VPN state, the active network type, and whether the
        // TUN descriptor is present. It changes no state.
        Logger.i(tag, "[诊断] 开始执行连接诊断", MODULE)

        // 检查系统 VPN 状态
        val systemVpnStatus = isSystemVpnActive(this)
        Logger.i(tag, "[诊断] 系统VPN状态: $systemVpnStatus", MODULE)

        // 检查网络连接
        checkNetworkType()

        // 检查 VPN 接口状态
        checkVpnInterfaceStatus()

        Logger.i(tag, "[诊断] 连接诊断完成", MODULE)
    }

    /**
     * 检查当前网络类型
     */
    private fun checkNetworkType() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        if (networkCapabilities != null) {
            // The first match wins, so a network reporting both WiFi and VPN transport is logged
            // as WiFi.
            val type = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
                else -> "未知"
            }
            Logger.i(tag, "[诊断] 当前网络类型: $type, 计量状态: ？？", MODULE)
        } else {
            Logger.w(tag, "[诊断] 无法获取网络能力信息", MODULE)
        }
    }

    /**
     * 检查 VPN 接口状态
     */
    private fun checkVpnInterfaceStatus() {
        try {
            // isInitialized guards the lateinit field. Reading fd on a descriptor that close()
            // already closed can throw, and the catch logs that.
            val isInitialized = ::vpnInterface.isInitialized
            val fd = if (isInitialized) vpnInterface.fd else -1
            Logger.i(tag, "[诊断] VPN接口状态: initialized=$isInitialized, fd=${if (isInitialized) vpnInterface.fd else "未初始化"}", MODULE)

            if (!isInitialized || fd == -1) {
                Logger.w(tag, "[诊断] VPN接口无效，可能需要重新建立连接", MODULE)
            }
        } catch (e: Exception) {
            Logger.e(tag, "[诊断] 检查VPN接口状态失败", MODULE, e)
        }
    }

    /**
     * 注册屏幕状态监听器
     */
    private fun registerScreenStateReceiver() {
        // Registered in onCreate and unregistered in onDestroy. The three actions only trigger
        // logScreenState; nothing reconnects or disconnects.
        screenStateReceiver = ScreenStateReceiver()
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        registerReceiver(screenStateReceiver, filter)
        Logger.i(tag, "[状态] 屏幕状态监听器已注册", MODULE)
    }

    /**
     * 注销屏幕状态监听器
     */
    private fun unregisterScreenStateReceiver() {
        // The null check makes a second call, or a call before registration, do nothing.
        screenStateReceiver?.let {
            unregisterReceiver(it)
            screenStateReceiver = null
            Logger.i(tag, "[状态] 屏幕状态监听器已注销", MODULE)
        }
    }

    /**
     * 屏幕状态广播接收器
     */
    inner class ScreenStateReceiver : BroadcastReceiver() {
        /**
         * Only logs. A null or unlisted action falls through the when without effect.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    Logger.i(tag, "[状态] 屏幕熄灭（锁屏）", MODULE)
                    logScreenState()
                }
                Intent.ACTION_SCREEN_ON -> {
                    Logger.i(tag, "[状态] 屏幕点亮", MODULE)
                    logScreenState()
                }
                Intent.ACTION_USER_PRESENT -> {
                    Logger.i(tag, "[状态] 用户解锁", MODULE)
                    logScreenState()
                }
            }
        }
    }

    /**
     * 记录当前屏幕状态
     */
    private fun logScreenState() {
        // powerManager must already be set; onCreate sets it before the first call.
        val isInteractive = powerManager.isInteractive
        val isDeviceIdle = powerManager.isDeviceIdleMode
        val isPowerSave = powerManager.isPowerSaveMode
        Logger.i(tag, "[状态] 屏幕状态: isScreenOn=$isInteractive, isDeviceIdle=$isDeviceIdle, isPowerSaveMode=$isPowerSave", MODULE)
    }

    /**
     * 获取 WakeLock
     *
     * 用于在屏幕关闭时保持 CPU 运行，防止系统进入休眠。
     */
    private fun acquireWakeLock() {
        // Created once and reused. Reference counting is off, so one release undoes any number of
        // acquire calls. acquire() has no timeout, so the CPU stays awake until releaseWakeLock
        // runs in close().
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FsVPNService::VPNWakeLock").apply {
                setReferenceCounted(false)
            }
        }
        if (!wakeLock!!.isHeld) {
            wakeLock?.acquire()
            Logger.i(tag, "[唤醒] WakeLock已获取", MODULE)
        }
    }

    /**
     * 释放 WakeLock
     */
    private fun releaseWakeLock() {
        // Releases only while held, so close() on a service that never connected, or a second
        // close, does nothing here.
        wakeLock?.let {
            if (it.isHeld) {
                wakeLock?.release()
                Logger.i(tag, "[唤醒] WakeLock已释放", MODULE)
            }
        }
    }

    /**
     * A missing file and unreadable JSON both give an empty object. optString returns "" for a
     * missing key, so a first run generates a key with Fsvpn.generatePrivateKey, stores it under
     * private_key and writes the file. A stored key shorter than 32 characters is replaced the
     * same way.
     */
    private fun loadConfig() {
        Logger.i(tag, "[配置] 开始加载VPN配置", MODULE)

        val configFile = File(getConfigDir(), "config.json").also {
            Logger.i(tag, "[配置] 配置文件路径: ${it.absolutePath}", MODULE)
        }

        this.config = if (configFile.exists()) {
            Logger.i(tag, "[配置] 配置文件存在，开始读取", MODULE)
            try {
                // 配置含私钥，只记录长度
                val configText = configFile.readText().also {
                    Logger.d(tag, "[配置] 配置文件已读取，长度: ${it.length}", MODULE)
                }
                JSONObject(configText)
            } catch (e: Exception) {
                Logger.e(tag, "[配置] 读取配置文件失败", MODULE, e)
                JSONObject()
            }
        } else {
            Logger.w(tag, "[配置] 配置文件不存在，使用默认配置", MODULE)
            JSONObject()
        }

        pk = config.optString("private_key")
        Logger.i(tag, "[配置] 提取私钥: ${if (pk.isNullOrEmpty()) "空" else "已存在"}", MODULE)

        if (pk.isNullOrEmpty() || pk!!.length < 32) {
            Logger.w(tag, "[配置] 私钥无效或不存在，需要生成新私钥", MODULE)
            pk = Fsvpn.generatePrivateKey()
            Logger.i(tag, "[配置] 新私钥生成成功", MODULE)
            config.put("private_key", pk)
            saveConfig()
        }

        Logger.i(tag, "[配置] 配置加载完成", MODULE)
    }

    private fun loadPeers(peerSet: ArrayList<MemberEntity>, routeSet: ArrayList<OnlineRouteMembers.NodeOnlineMembers>): String {
        val peersArray = JSONArray()

        for (peer in peerSet) {
            val peerObject = JSONObject()
            if (peer.p2p_id!!.isNotEmpty()) {
                peerObject.put("ID", peer.p2p_id)
                peerObject.put("Addrs", JSONArray().put(peer.ip))

                val routesObject = JSONObject()
                val filteredRoutes = routeSet.filter { it.p2p_id == peer.p2p_id }
                filteredRoutes.forEach { item ->
                    item.route_cidr?.let {
                        routesObject.put(it, 200)
                    }
                }

                peerObject.put("Routes", routesObject)
                Logger.d(tag, "加载对等节点路由", MODULE)

                peersArray.put(peerObject)
            }
        }
        return peersArray.toString()
    }

    /**
     * Returns the array as a string for Config.relays. An empty saved value yields an array
     * holding only the fixed first entry.
     */
    private fun loadRelays(): String {
        val relays = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("relays", "")!!
        val jsonArray = JSONArray()
        // 先添加服务端
        jsonArray.put("query.vpn-service.example:18080")
        // The saved value is a comma-separated list, trimmed per entry, empty entries skipped. For
        // "a:1, b:2" the array holds the fixed server entry, then "a:1" and "b:2".
        for (relay in relays.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            jsonArray.put(relay)
        }
        Logger.d(tag, "加载中继节点", MODULE)
        return jsonArray.toString()
    }

    /**
     * Fixed list of eight host:port entries, in this order, returned as a JSON array string for
     * Config.stunServers. Nothing is read from preferences.
     */
    private fun loadStunServers(): String {
        val jsonArray = JSONArray()
        jsonArray.put("stun.miwifi.com:3478")
        jsonArray.put("203.0.113.10:3478")
        jsonArray.put("hw-v2-web-player-tracker.biliapi.net:3478")
        jsonArray.put("stun.smartgslb.com:19302")
        jsonArray.put("stun.hitv.com:3478")
        jsonArray.put("stun.hot-chilli.net:3478")
        jsonArray.put("stun.relay-node.example:13478")
        jsonArray.put("relay.vpn-service.example:13478")

        return jsonArray.toString()
    }

    /**
     * Overwrites config.json with the whole config object. A write failure is only logged, and pk
     * stays usable in memory for this run.
     */
    private fun saveConfig() {
        Logger.i(tag, "[配置] 开始保存VPN配置", MODULE)
        val configFile = File(getConfigDir(), "config.json").also {
            Logger.i(tag, "[配置] 配置保存路径: ${it.absolutePath}", MODULE)
        }
        try {
            configFile.writeText(config.toString())
            Logger.i(tag, "[配置] 配置保存成功", MODULE)
        } catch (e: Exception) {
            Logger.e(tag, "[配置] 保存配置文件失败", MODULE, e)
        }
    }

    /**
     * Returns the config folder under the app's data directory, creating it on demand. The mkdirs
     * result is not checked, so a failure to create it surfaces as the write error that saveConfig
     * logs.
     */
    private fun getConfigDir(): File {
        return File(ContextCompat.getDataDir(this), "config").also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }
    }
}
