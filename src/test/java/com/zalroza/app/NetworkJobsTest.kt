/*
 * Exercises the jobs that run once linked: auto-connect from saved history, the peer loop that
 * fills the list and restarts the service on a route change, the go_config callback, and the
 * server calls for rename, online count and heartbeat. demo and home are read from the stub server
 * on each use. Tests change those node records to steer the app, such as zeroing a heartbeat or
 * adding a route. Each restart of the service is followed by another grantVpnConsent, which binds
 * the fresh service to the app.
 */
package com.zalroza.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.DataEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.stubs.ShadowFsvpn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone, with room for the recent links below the form
class NetworkJobsTest : AppTestBase() {
    private val demo get() = server.network("DEMO-2026")
    private val home get() = server.network("HOME-0001")

    @Test
    fun theNewestRecentLinkAutoConnectsOnceAndRowsReconnectOrDelete() {
        // Timestamps 2 and 1 make the demo link the newest, the one that must connect on launch.
        SharedPreferenceUtil.getInstance().put("hisNetWork", listOf(DataEntity(demo.uuid, "演示网络", 2L), DataEntity(home.uuid, "家庭网络", 1L)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            grantVpnConsent(scenario)
            // Launching alone joined demo with no code entered, and home was not joined.
            assertTrue("a1b2c3d4e5f60718" in demo.nodes)
            assertFalse("a1b2c3d4e5f60718" in home.nodes)
            scenario.onActivity { it.viewModel.showComponent = true }
            // showComponent shows the link page, whose recent rows are named as network name,
            // underscore, device name.
            waitFor { shows("家庭网络_${DeviceUtil.name}") }

            // Tapping a recent row reconnects to that network.
            rule.onNodeWithText("家庭网络_${DeviceUtil.name}").performClick()
            waitFor { "a1b2c3d4e5f60718" in home.nodes }
            grantVpnConsent(scenario)
            scenario.onActivity { it.viewModel.showComponent = true }

            // The second delete button removes the demo row, as the saved history then shows.
            rule.onAllNodesWithContentDescription("删除链接记录")[1].performClick()
            waitFor { !shows("演示网络_${DeviceUtil.name}") }
            val saved = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("hisNetWork", "")!!
            assertTrue(saved.contains(home.uuid) && !saved.contains(demo.uuid))
        }
    }

    @Test
    fun thePeerListShowsPeersWithPingAndStateAndTheConsoleTheOnlineCount() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            linkAndConnect(scenario)
            // the peer loop's first pass, 10 s after binding, finds the routes new and restarts the service
            waitFor(20_000) { !FsVPNService.isConnected }
            val node = demo.nodes.getValue("a1b2c3d4e5f60718")
            // Zeroed so the wait below sees a heartbeat sent after the restart.
            node.lastHeartbeat = 0
            val consented = grantVpnConsent(scenario)
            runStartedService(consented).also { service ->
                waitFor { node.lastHeartbeat > 0 }   // still logged in: the server takes its heartbeat
                // The address given to the core's config must be the stub's IP for this node.
                assertEquals(node.ip, ShadowFsvpn.lastConfig.localAddr)
                var list = emptyList<com.zalroza.app.ui.entity.DetailEntity>()
                // a pass fills the list: the first if it ends before the restart, else the next, which changes nothing
                waitFor(20_000) { scenario.onActivity { list = it.viewModel.list.value }; list.size == 2 }
                assertEquals("本机", list.single { it.name != "办公室网关" }.type)
                assertEquals("P2P", list.single { it.name == "办公室网关" }.type)

                // Emptying the list and calling getPeer forces a fresh pass to refill it.
                scenario.onActivity { it.viewModel.setList(emptyList()); it.getPeer() }
                waitFor { scenario.onActivity { list = it.viewModel.list.value }; list.size == 2 }
                val gateway = list.single { it.name == "办公室网关" }
                assertEquals("在线", gateway.status)
                assertEquals("P2P", gateway.type)
                // The ping must be measured, not a zero value.
                assertTrue(gateway.ping.endsWith("ms") && gateway.ping != "0ms")
                assertEquals("本机", list.single { it.name != "办公室网关" }.type)

                // the console asks the server for the online count when it opens on a running VPN
                scenario.onActivity { it.viewModel.showComponent = true }
                waitFor { shows("识别码") }
                scenario.onActivity { it.viewModel.showComponent = false }
                // 2 online: this node and the gateway.
                waitFor { shows("2") }
                service.destroy()
            }
        }
    }

    @Test
    fun aRouteChangeRestartsTheServiceAndReportsTheNodeOnline() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val service = linkAndConnect(scenario)
            // Adding a route to the gateway is the change the next peer pass must notice.
            demo.nodes.getValue("gateway-node").routes = listOf("192.168.50.0/24", "192.168.60.0/24")
            scenario.onActivity { it.getPeer() }
            waitFor { !FsVPNService.isConnected }
            // the restart asks for consent again; once given, the node is reported online
            grantVpnConsent(scenario)
            // The node is reported online through an update_status request.
            waitFor { server.requests.any { it.endsWith("/update_status") } }
            service.destroy()
        }
    }

    @Test
    fun goConfigReconnectsTheBoundService() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val service = linkAndConnect(scenario)
            // Closing drops the connection but not the service, so its binder stays with the app.
            service.get().close()
            assertFalse(FsVPNService.isConnected)
            scenario.onActivity { it.onCommonCallback("go_config", null) }
            // Checked at once, with no wait, so the go_config callback must reconnect before it
            // returns.
            assertTrue(FsVPNService.isConnected && FsVPNService.isCoreRunning())
            service.get().close()
            service.destroy()
        }
    }

    @Test
    fun renameOnlineCountAndHeartbeatReachTheServer() = runBlocking {
        // Calls TestApi directly, without the UI, after joining demo so the node and its token
        // exist.
        TestApi.getNetworkInfo(app, "DEMO-2026")
        val node = demo.nodes.getValue("a1b2c3d4e5f60718")
        TestApi.updateName("客厅电脑")
        assertEquals("客厅电脑", node.name)
        assertEquals("客厅电脑", DeviceUtil.name)
        // The stub counts both nodes until this one's heartbeat is zeroed.
        assertEquals("2", TestApi.getOnline())
        node.lastHeartbeat = 0
        assertEquals("1", TestApi.getOnline())
        // Sending a heartbeat puts this node back in the count.
        TestApi.sendHeartbeat()
        assertEquals("2", TestApi.getOnline())
    }
}
