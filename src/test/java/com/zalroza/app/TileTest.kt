/*
 * Checks the quick-settings tile: its label and state, and what a click does while connected or
 * disconnected. It also checks whether the tile reaches an open app through CommonCallbackHelper
 * messages or starts MainActivity with an action when nothing else listens. tile() builds and
 * creates the service and calls onStartListening, as the system does while the panel shows. The
 * recorder collects every message sent through CommonCallbackHelper. The last tests launch
 * MainActivity with the notification actions and check against the stub server which network is
 * joined.
 */
package com.zalroza.app

import android.content.Intent
import android.service.quicksettings.Tile
import androidx.test.core.app.ActivityScenario
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.DataEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TileTest : AppTestBase() {
    private val received = mutableListOf<String>()
    private val recorder = object : CommonCallbackHelper.CommonCallback {
        override fun <T> onCommonCallback(msg: String, data: T) {
            received += msg
        }
    }

    /**
     * onStartListening is called so that the tile's label and state are filled from the current
     * connection state before a test reads them.
     */
    private fun tile() = Robolectric.buildService(VpnTileService::class.java).create().get().also { it.onStartListening() }

    @Test
    fun aClickWhileDisconnectedAsksToConnectAndLocksUntilTheStateUpdates() {
        val service = tile()
        // Registering the recorder gives the tile another listener, so its click is sent as a
        // service_start_notify message.
        CommonCallbackHelper().addCommonCallback(recorder)
        assertEquals("VPN 已断开", service.qsTile.label)
        service.onClick()
        // The second click finds the tile locked while connecting and sends nothing, so only one
        // start message is recorded.
        service.onClick()
        assertEquals(listOf("service_start_notify"), received)
        assertEquals("连接中...", service.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)

        // A tile_update_state message unlocks the tile and refreshes it from the still
        // disconnected state, so the next click asks again.
        service.onCommonCallback("tile_update_state", null)
        assertEquals("VPN 已断开", service.qsTile.label)
        service.onClick()
        assertEquals(listOf("service_start_notify", "service_start_notify"), received)
    }

    @Test
    fun aClickWhileDisconnectedWithNoAppOpenStartsTheAppToConnect() {
        tile().onClick()   // the tile is the only listener
        // With no other listener, the tile starts an activity that carries the start action
        // instead.
        assertEquals("service_start_notify", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aClickWhileConnectedWithNoAppOpenStartsTheAppToDisconnect() {
        // The connected flag is set directly, with no tunnel behind it.
        FsVPNService.isConnected = true
        val service = tile()   // listening, as the system keeps it while the panel shows
        assertEquals("VPN 已连接", service.qsTile.label)
        service.onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("service_close_notify", started.action)
        assertEquals("断开中...", service.qsTile.label)
    }

    @Test
    fun anApiFailureMarksTheTileFailed() {
        val service = tile()
        // api_fail marks the tile unavailable and shows the failure label.
        service.onCommonCallback("api_fail", null)
        assertEquals("连接失败", service.qsTile.label)
        assertEquals(Tile.STATE_UNAVAILABLE, service.qsTile.state)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // a phone, with room for the console
    fun aClickWhileConnectedWithTheAppOpenReturnsToTheLinkForm() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            linkAndConnect(scenario)
            // A tile click while connected with the app open must disconnect and return to the
            // link form, with no loading state left set and no speed panel shown.
            tile().onClick()
            waitFor { !FsVPNService.isConnected && shows("识别码") }
            scenario.onActivity { assertFalse(it.viewModel.isLoading) }
            assertFalse(shows("当前网速"))
        }
    }

    @Test
    fun theCloseNotificationDisconnectsAndDoesNotLinkAgain() {
        FsVPNService.isConnected = true
        SharedPreferenceUtil.getInstance().put("vpn_connected", true)
        // A connected state and a saved network are staged so that the launch has something to
        // reconnect to; the close action must stop that.
        SharedPreferenceUtil.getInstance().put("hisNetWork", listOf(DataEntity(server.network("DEMO-2026").uuid, "演示网络", 2L)))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction("service_close_notify")).use {
            waitFor { !FsVPNService.isConnected }
            assertFalse(SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getBoolean("vpn_connected", true))
            val end = System.currentTimeMillis() + 3_000
            waitFor { System.currentTimeMillis() > end }   // time for the launch's auto-connect, which must not run
            // No join or login request reached the server, and no service was started.
            assertFalse(server.requests.any { it.endsWith("join_network") || it.endsWith("login") })
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test
    fun theStartNotificationReconnectsToTheNewestNetwork() {
        // The history lists DEMO-2026 first, with the larger third value, and the start action
        // must join that network.
        SharedPreferenceUtil.getInstance().put("hisNetWork", listOf(
            DataEntity(server.network("DEMO-2026").uuid, "演示网络", 2L), DataEntity(server.network("HOME-0001").uuid, "家庭网络", 1L)))
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).setAction("service_start_notify")).use { scenario ->
            grantVpnConsent(scenario)
            // The node's id joined DEMO-2026 beside its gateway, the service was started, and
            // HOME-0001 was not joined.
            assertEquals(setOf("gateway-node", "a1b2c3d4e5f60718"), server.network("DEMO-2026").nodes.keys)
            assertEquals(FsVPNService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertNull(server.network("HOME-0001").nodes["a1b2c3d4e5f60718"])
        }
    }
}
