package com.zalroza.app

import android.app.Activity
import android.app.Application
import android.content.ComponentName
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
import com.zalroza.app.helper.ServerConfig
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
    private val services = mutableListOf<ServiceController<FsVPNService>>()

    @Before
    fun startDevice() {
        server = NetlinkServer().start()
        PrivacyGate.agree()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @After
    fun stopDevice() {
        services.forEach { it.destroy() }   // the system stops the services the test left running
        repeat(100) { if (!ServerConfig.isPortAvailable(60030)) Thread.sleep(50) }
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

    /**
     * The system's VPN consent dialog: waits for the app to ask, then answers OK. The service the app
     * then binds is created and its binder handed to the app, as BIND_AUTO_CREATE does.
     */
    protected fun grantVpnConsent(scenario: ActivityScenario<MainActivity>): ServiceController<FsVPNService> {
        var asked: ShadowActivity.IntentForResult? = null
        waitFor { scenario.onActivity { asked = shadowOf(it).nextStartedActivityForResult }; asked != null }
        val service = Robolectric.buildService(FsVPNService::class.java).create().also { services += it }
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FsVPNService::class.java), service.get().onBind(Intent()))
        scenario.onActivity { shadowOf(it).receiveResult(asked!!.intent, Activity.RESULT_OK, Intent()) }
        return service
    }

    /** Links by code on the link page, consents, and runs the started service. */
    protected fun linkAndConnect(scenario: ActivityScenario<MainActivity>, code: String = "DEMO-2026"): ServiceController<FsVPNService> {
        rule.onNode(hasSetTextAction()).performTextInput(code)
        rule.onAllNodesWithText("最近连接")[0].performClick()
        return runStartedService(grantVpnConsent(scenario)).also { waitFor { shows("当前网速") } }
    }

    /** Plays the system: runs the service the app started. */
    protected fun runStartedService(service: ServiceController<FsVPNService>): ServiceController<FsVPNService> {
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
    }

    protected fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
}
