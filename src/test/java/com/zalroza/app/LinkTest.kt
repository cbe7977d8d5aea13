/*
 * Tests linking to a network by its code, and the console's connect and disconnect, against the
 * netlink stub server that AppTestBase starts. Each test launches MainActivity, enters a code on
 * the link page and plays the system: it answers the VPN consent request and runs the service the
 * app started. Assertions read the stub server's nodes, tokens and request log, the shared
 * preferences, toasts and on-screen text. grantVpnConsent comes before runStartedService, which
 * waits for the app to start the service.
 */
package com.zalroza.app

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.ui.console.ConsoleScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")   // a phone, with room for the console's buttons
class LinkTest : AppTestBase() {
    /**
     * The first two steps of linkAndConnect, without consent, so a test can act in between.
     */
    private fun linkWithCode(code: String) {
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onAllNodesWithText("最近连接")[0].performClick()
    }

    @Test
    fun linkingByCodeJoinsTheNetworkSavesHistoryAndStartsTheVpn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            linkWithCode("DEMO-2026")
            val consented = grantVpnConsent(scenario)
            // The console text appears once consent is given, before the started service is run.
            waitFor { shows("当前网速") }
            runStartedService(consented)

            // getValue throws if the stub holds no node for this ANDROID_ID, so this line also
            // checks that the node joined.
            val node = server.network("DEMO-2026").nodes.getValue("a1b2c3d4e5f60718")
            waitFor { shows(node.ip) }   // the console reads the address once the service runs
            assertEquals("online", node.status)
            assertEquals("127.0.0.1", node.publicIp)   // as the public-address call saw this machine
            // This node's id must be among the tokens the stub server issued.
            assertTrue(server.tokens.containsValue(node.nodeId))
            // The saved history is a preference string that must hold the network's name.
            assertTrue(SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("hisNetWork", "")!!.contains("演示网络"))
        }
    }

    @Test
    fun theConsoleDisconnectsAndReturnsToTheLinkForm() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val service = linkAndConnect(scenario)
            assertTrue(FsVPNService.isConnected)
            // 连接 asks for VPN consent before starting the service again
            rule.onNodeWithText("连接").performClick()
            grantVpnConsent(scenario)
            // Requests sent before the disconnect are counted, so only later ones are checked
            // below.
            val requests = server.requests.size
            rule.onNodeWithText("断开").performClick()
            waitFor { shows("识别码") }
            // Both the connected flag and the core must be down.
            assertFalse(FsVPNService.isConnected || FsVPNService.isCoreRunning())
            val end = System.currentTimeMillis() + 2_000
            waitFor { System.currentTimeMillis() > end }   // time for the link page to connect again, which it must not
            assertFalse(server.requests.drop(requests).any { it.endsWith("get_networks_by_uuid") })
            service.destroy()
        }
    }

    @Test
    fun theConsolesConnectWaitsForThePrivacyConsentThenAsksForTheVpn() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { ConsoleScreen(it.viewModel) {} } }
            // Privacy consent is withdrawn after composing, so the click meets the consent gate.
            SharedPreferenceUtil.getInstance().put("privacy_agreed", false)
            rule.onNodeWithText("连接").performClick()
            // The privacy dialog is answered first; if the app then never asks for VPN consent,
            // grantVpnConsent fails at its timeout.
            waitFor { shows("同意") }
            rule.onNodeWithText("同意").performClick()
            grantVpnConsent(scenario)
        }
    }

    @Test
    fun unknownCodeFailsAndClearsLoading() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            linkWithCode("NO-SUCH-CODE")
            // Waits until the stub has seen the lookup, so the checks below follow the failed
            // answer.
            waitFor { server.requests.any { it.endsWith("get_networks_by_identifier") } }
            // isLoading is read on the activity's thread, and the loop ends once loading is
            // cleared.
            waitFor { scenario.let { var loading = true; it.onActivity { a -> loading = a.viewModel.isLoading }; !loading } }
            assertTrue(shows("识别码"))
            assertEquals("连接失败", ShadowToast.getTextOfLatestToast())
            // No service was started, so the failed link never reached the VPN.
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}
