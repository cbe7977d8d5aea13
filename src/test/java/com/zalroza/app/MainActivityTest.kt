/*
 * Checks a first launch end to end, with the rule launching MainActivity itself and no AppTestBase
 * setup, so privacy consent has not been given and its dialog shows first. After agreeing, the
 * test checks the link page's layout against the top bar. It then moves between the link and
 * settings tabs, both by tab clicks and through the back dispatcher, and expects the link page
 * with its tab selected each time.
 */
package com.zalroza.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.zalroza.app.helper.PrivacyGate
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstLaunchAsksConsentThenShowsLinkPageAndSettings() {
        // The application Robolectric built must be App.
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is App)
        rule.onNodeWithText("用户协议和隐私政策").assertIsDisplayed()
        rule.onNodeWithText("同意").performClick()
        rule.onNodeWithText("用户协议和隐私政策").assertDoesNotExist()
        // Agreeing must be recorded in PrivacyGate, not only hide the dialog.
        assertTrue(PrivacyGate.isAgreed())

        rule.onAllNodesWithText("识别码").assertCountEquals(2)   // label and the empty field's hint
        rule.onAllNodesWithText("线路").assertCountEquals(2)   // top bar title and bottom tab
        val title = rule.onAllNodesWithText("线路")[0].getUnclippedBoundsInRoot()
        // The label's top must be at or below the bottom of the first 线路 node, the title.
        assertTrue(rule.onAllNodesWithText("识别码")[0].getUnclippedBoundsInRoot().top >= title.bottom)   // not under the top bar
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("当前版本:1.1.219").assertIsDisplayed()
        rule.onNodeWithText("线路").performClick()   // back to the link tab, titled 线路
        rule.onAllNodesWithText("识别码").assertCountEquals(2)
        rule.onAllNodesWithText("线路").assertCountEquals(2)
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("当前版本:1.1.219").assertIsDisplayed()
        // The back press goes through the dispatcher on the UI thread, as a system back would.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }   // back to the link page
        rule.onAllNodesWithText("识别码").assertCountEquals(2)
        rule.onNode(isSelected() and hasText("线路")).assertExists()   // and to its tab
    }
}
