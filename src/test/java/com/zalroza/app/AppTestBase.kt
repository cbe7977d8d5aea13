package com.zalroza.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.Context
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.net.TestApi
import com.zalroza.app.stubs.netlink.NetlinkServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import java.time.Duration

/** Robolectric plays the device: a consenting user, an ANDROID_ID, no battery sheet, the netlink stub server. */
abstract class AppTestBase {
    @get:Rule
    val rule = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: NetlinkServer

    @Before
    fun startDevice() {
        server = NetlinkServer().start()
        PrivacyGate.agree()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @After
    fun stopDevice() {
        server.stop()
        TestApi.close()
        FsVPNService.isConnected = false
        CommonCallbackHelper.mCommonCallbacks.clear()
    }

    /** Runs the main looper (its clock keeping pace with real time) and the composition until [condition] holds. */
    protected fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(20)
        }
    }

    /** The system's VPN consent dialog: waits for the app to ask, then answers OK. */
    protected fun grantVpnConsent(scenario: ActivityScenario<MainActivity>) {
        var asked: ShadowActivity.IntentForResult? = null
        waitFor { scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult }; asked != null }
        scenario.onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent()) }
    }

    /** Links by code on the link page, consents, and plays the system: creates the started service and hands its binder to the app. */
    protected fun linkAndConnect(scenario: ActivityScenario<MainActivity>, code: String = "DEMO-2026"): ServiceController<FsVPNService> {
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onAllNodesWithText("最近连接")[0].performClick()
        grantVpnConsent(scenario)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        val controller = Robolectric.buildService(FsVPNService::class.java, intent).create().startCommand(0, 1)
        val binder = controller.get().onBind(intent)
        shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(intent.component, binder) }
        waitFor { shows("当前网速") }
        return controller
    }

    protected fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
