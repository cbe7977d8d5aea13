/*
 * Creates FsVPNService under Robolectric and checks what connecting and closing do to the tunnel
 * core, the Android VPN builder, the local file server, saved preferences and the wake lock.
 * ShadowFsvpn and ShadowVpnServiceBuilder record what the service hands over. Tests that need a
 * working tunnel first call linkAndSavePeers, because the service builds its configuration from
 * what that leaves saved. Tests that create the service destroy its controller at the end, which
 * releases the core, the port and the wake lock before the next test.
 */
package com.zalroza.app

import androidx.core.content.ContextCompat
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.ServerConfig
import com.zalroza.app.helper.ServerStateHolder
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.TestApi
import com.zalroza.app.stubs.ShadowFsvpn
import com.zalroza.app.stubs.ShadowVpnServiceBuilder
import com.zalroza.app.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest : AppTestBase() {
    /**
     * These are getters, so they are evaluated anew at every use rather than once when the test
     * object is built.
     */
    private val prefs get() = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
    private val configFile get() = File(ContextCompat.getDataDir(app), "config/config.json")

    /** What a link and the first peer-loop pass leave for the service: the node's state, peers, routes and relays. */
    private fun linkAndSavePeers() = runBlocking {
        TestApi.getNetworkInfo(app, "DEMO-2026")
        val routes = TestApi.getOnlineRouteMembers()!!
        MainViewModel().saveList(TestApi.getPeers(), routes.routeMembers, routes.relays)
    }

    @Test
    fun connectStartsTheCoreAndFileServerAndCloseReversesIt() {
        linkAndSavePeers()
        val controller = Robolectric.buildService(FsVPNService::class.java).create()
        val service = controller.get()

        // create alone connects: the linked address and saved peers are enough for the service to
        // start the core and to record the connection and its time.
        assertTrue(FsVPNService.isConnected && FsVPNService.isCoreRunning())
        assertTrue(prefs.getBoolean("vpn_connected", false) && prefs.getLong("connectTime", 0) > 0)
        // The private key handed to the core must be the one stored in config.json.
        val key = JSONObject(configFile.readText()).getString("private_key")
        val config = ShadowFsvpn.lastConfig
        assertEquals(key, config.privateKey)
        assertEquals(TestApi.rtnPublicIp, config.localAddr)
        // The gateway is the first peer, and its Routes map carries the route member's subnet with
        // the value asserted.
        val gateway = JSONArray(config.peers).getJSONObject(0)
        assertEquals("12D3KooWGatewayPeer", gateway.getString("ID"))
        assertEquals(200, gateway.getJSONObject("Routes").getInt("192.168.50.0/24"))
        // The relays are passed as three entries in the order asserted.
        assertEquals(listOf("query.vpn-service.example:18080", "relay1.netlink.example:18080", "relay2.netlink.example:18080"),
            JSONArray(config.relays).let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(8, JSONArray(config.stunServers).length())
        // The VPN interface gets the node's address plus routes for the member's subnet and the
        // overlay network.
        assertEquals(listOf(TestApi.rtnPublicIp), ShadowVpnServiceBuilder.addresses)
        assertTrue(ShadowVpnServiceBuilder.routes.containsAll(listOf("192.168.50.0/24", "10.66.0.2/24")))

        // the file server comes up after 3 s and its endpoint is reported with the core's id
        val node = server.node(TestApi.nodeId)!!
        waitFor(15_000) { node.endpoint.isNotEmpty() }
        val port = ServerConfig.getServerPort()
        // The endpoint is the tunnel address without its prefix length, joined with the port that
        // the file server chose.
        assertEquals(TestApi.rtnPublicIp.substringBefore("/") + ":" + port, node.endpoint)
        assertEquals(Fsvpn.localID(), node.p2pId)
        assertTrue(ServerStateHolder.isServerRunning && !ServerConfig.isPortAvailable(port))

        // close undoes all of it: core, file server, the connected flag, and connectTime, which is
        // reset to 0.
        service.close()
        assertFalse(FsVPNService.isConnected || FsVPNService.isCoreRunning() || ServerStateHolder.isServerRunning)
        assertFalse(prefs.getBoolean("vpn_connected", true))
        assertEquals(0L, prefs.getLong("connectTime", -1))
        controller.destroy()
        // The port is polled rather than checked once, because it is only freed some time after
        // destroy.
        waitFor { ServerConfig.isPortAvailable(port) }
    }

    @Test
    fun aServiceStoppedWithoutCloseReleasesTheCoreAndWakeLock() {
        linkAndSavePeers()
        val controller = Robolectric.buildService(FsVPNService::class.java).create()
        // The wake lock is the latest one the shadow power manager handed out, taken during
        // create.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(FsVPNService.isCoreRunning() && wakeLock.isHeld)
        controller.destroy()   // the system stops it, as when the VPN is revoked
        assertFalse(FsVPNService.isConnected || FsVPNService.isCoreRunning() || wakeLock.isHeld)
    }

    @Test
    fun aShortPrivateKeyIsReplacedAndSaved() {
        configFile.parentFile!!.mkdirs()
        // A key this short is not used: create makes a new one of at least 32 characters and
        // writes it back to the file.
        configFile.writeText("""{"private_key":"short"}""")
        val controller = Robolectric.buildService(FsVPNService::class.java).create()
        val key = JSONObject(configFile.readText()).getString("private_key")
        assertNotEquals("short", key)
        assertTrue(key.length >= 32)
        assertFalse(FsVPNService.isConnected || FsVPNService.isCoreRunning())   // no address saved yet: no tunnel, and no crash
        controller.get().close()
        controller.destroy()
    }

    @Test
    fun aBusyPortMovesToTheNextFreeOne() {
        // Port 60030 is held on loopback, so the search moves one up to 60031; a search that
        // starts beyond PORT_MAX finds nothing and returns -1.
        ServerSocket(60030, 1, InetAddress.getByName("127.0.0.1")).use {
            assertFalse(ServerConfig.isPortAvailable(60030))
            assertEquals(60031, ServerConfig.findAvailablePort(60030))
        }
        assertEquals(-1, ServerConfig.findAvailablePort(ServerConfig.PORT_MAX + 1))
    }

    @Test
    fun theHeartbeatSendsNothingOnceDisconnected() {
        // Linking alone, with no saved peers, is enough for the service to start sending
        // heartbeats.
        runBlocking { TestApi.getNetworkInfo(app, "DEMO-2026") }
        val controller = Robolectric.buildService(FsVPNService::class.java).create()
        waitFor { server.requests.any { it.endsWith("/heartbeat") } }
        controller.get().close()
        val sent = server.requests.count { it.endsWith("/heartbeat") }
        // Restarting the heartbeat after close must send nothing, and 300 ms is left for a request
        // that should not come.
        controller.get().startHeartbeat()
        Thread.sleep(300)
        assertEquals(sent, server.requests.count { it.endsWith("/heartbeat") })
        controller.destroy()
    }
}
