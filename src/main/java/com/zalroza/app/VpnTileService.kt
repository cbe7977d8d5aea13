/*
 * Runs a Quick Settings tile that turns the VPN on and off. A click first shows a "connecting" or
 * "disconnecting" label on the tile. It then sends a start or close message to every callback in
 * the shared CommonCallbackHelper list. If the tile is the only entry, it launches MainActivity
 * with that message as the action instead. A flag ignores further clicks until a reply arrives or
 * a timer runs out. The shown state is read again from the static FsVPNService.isConnected flag.
 */
package com.zalroza.app

import android.content.ComponentName
import android.content.ServiceConnection
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.Logger

class VpnTileService : TileService(), CommonCallbackHelper.CommonCallback {
    private val tag = "VpnTileService"
    /**
     * This is assigned only by serviceConnection. Tile state comes from FsVPNService.isConnected,
     * not from this reference.
     */
    private var vpnService: FsVPNService? = null
    private var isBound = false
    /**
     * This is cleared by each delayed task, by the tile_update_state and api_fail callbacks, and
     * by the exception path of updateTileState.
     */
    private var isProcessing = false // 记录操作状态，防止重复提交

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast is a safe cast. A binder of another type gives a null service, but isBound
            // is still set to true.
            val binder = service as? FsVPNService.LocalBinder
            vpnService = binder?.getService()
            isBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            vpnService = null
            isBound = false
        }
    }

    override fun onCreate() {
        super.onCreate()
        updateTileState()
    }

    override fun onStartListening() {
        super.onStartListening()
        // Each call builds a new helper, but the list lives in the companion object. So this adds
        // to the one shared list, and onStopListening removes it again.
        CommonCallbackHelper().addCommonCallback(this)

        updateTileState()
    }

    override fun onStopListening() {
        super.onStopListening()
        CommonCallbackHelper().removeCommonCallback(this)

        // Unbinding a connection that is not registered throws, hence the guard. On failure,
        // isBound stays true.
        if (isBound) {
            try {
                unbindService(serviceConnection)
                isBound = false
            } catch (e: Exception) {
                Logger.e(tag, "解绑服务失败", "tile", e)
            }
        }
    }

    override fun onClick() {
        super.onClick()
        if (isProcessing) return // 正在处理，直接忽略点击

        // Return before taking the lock. Otherwise the flag would stay set with no tile to update.
        val tile = qsTile ?: return
        isProcessing = true // 标记为处理中

        // STATE_UNAVAILABLE is set by errors and api_fail. It is treated like disconnected, so a
        // click tries to connect again.
        when (tile.state) {
            Tile.STATE_INACTIVE, Tile.STATE_UNAVAILABLE -> {
                // 先本地显示“连接中”状态，而不是直接判断成功与否
                handleConnect(tile)
            }
            Tile.STATE_ACTIVE -> {
                handleDisconnect(tile)
            }
        }
    }

    // 连接逻辑
    private fun handleConnect(tile: Tile) {
        // 1. 乐观更新：先显示“连接中”
        tile.state = Tile.STATE_ACTIVE
        tile.label = "连接中..."
        tile.updateTile()

        // 2. 触发核心逻辑
        if (CommonCallbackHelper.mCommonCallbacks.any { it !== this }) {   // the tile itself is no handler
            // When the tile is listening, it is in the list too. It receives this message and
            // ignores it.
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback("service_start_notify", null)
            }
            // 3. 3 秒后解除锁定并刷新状态
            Handler(Looper.getMainLooper()).postDelayed({
                // The lock is released even if no status message ever arrives, so a lost reply
                // cannot block clicks for good.
                isProcessing = false
                updateTileState()
            }, 3000)
        } else {
            // 没有已注册的回调时，通过启动 MainActivity 处理
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "service_start_notify"
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP closes any
            // activities above an existing MainActivity in its task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivityAndCollapse(intent)

            // 延迟 4s 后解除锁定并刷新状态
            Handler(Looper.getMainLooper()).postDelayed({
                isProcessing = false
                updateTileState()
            }, 4000)
        }
    }

    // 断开逻辑
    private fun handleDisconnect(tile: Tile) {
        // 1. 乐观更新
        tile.state = Tile.STATE_INACTIVE
        tile.label = "断开中..."
        tile.updateTile()

        if (CommonCallbackHelper.mCommonCallbacks.any { it !== this }) {   // the tile itself is no handler
            CommonCallbackHelper.mCommonCallbacks.forEach {
                it.onCommonCallback("service_close_notify", null)
            }
            Handler(Looper.getMainLooper()).postDelayed({
                isProcessing = false
                updateTileState()
            }, 3000)
        } else {
            // 没有已注册的回调时，通过启动 MainActivity 处理
            val intent = Intent(this, MainActivity::class.java)
            intent.action = "service_close_notify"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            startActivityAndCollapse(intent)

            // 延迟 6s 后解除锁定并刷新状态
            Handler(Looper.getMainLooper()).postDelayed({
                // This fallback waits 6000 ms before reading the real state again, longer than the
                // 4000 ms of the connect fallback.
                isProcessing = false
                updateTileState()
            }, 6000)
        }
    }

    private fun updateTileState() {
        val tile: Tile = qsTile ?: return

        try {
            // This is a static flag, so it works whether or not this tile is bound to the service.
            if (FsVPNService.isConnected) {
                tile.state = Tile.STATE_ACTIVE
                tile.label = "VPN 已连接"
            } else {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "VPN 已断开"
            }
            tile.updateTile()
        } catch (e: Exception) {
            Logger.e(tag, "更新磁贴状态失败", "tile", e)
            tile.state = Tile.STATE_UNAVAILABLE
            tile.label = "VPN 错误"
            tile.updateTile()
            // 异常发生时也要重置标记
            isProcessing = false
        }
    }

    override fun <T : Any?> onCommonCallback(msg: String, data: T ) {
        // Only these two messages are handled. The start and close messages that the tile sends to
        // itself do nothing here.
        if (msg == "tile_update_state") {
            updateTileState()
            // 当服务通知状态变更时，解除锁定
            isProcessing = false
        } else if (msg == "api_fail") {
            // isConnected is not read here, so the failure label stays until the next refresh.
            val tile: Tile = qsTile ?: return
            tile.state = Tile.STATE_UNAVAILABLE
            tile.label = "连接失败"
            tile.updateTile()
            isProcessing = false
        }
    }
}
