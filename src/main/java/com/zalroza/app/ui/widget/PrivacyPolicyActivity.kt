/*
 * Shows a web page inside a Compose screen, taking its title and url from the launching intent's
 * extras; the back action simply finishes this activity.
 */
package com.zalroza.app.ui.widget

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.zalroza.app.ui.theme.FsvpnTheme

class PrivacyPolicyActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing title extra falls back to a fixed default title.
        val title = intent.getStringExtra("title") ?: "协议详情"
        val url = intent.getStringExtra("url") ?: ""

        setContent {
            FsvpnTheme(true) {
                WebViewScreen(
                    title = title,
                    url = url,
                    onBack = { finish() },
                )
            }
        }
    }
}
