/*
 * Builds a handler that opens the privacy policy page in its own activity, passing the page title
 * and address as extras.
 */
package com.zalroza.app

import android.content.Intent

import com.zalroza.app.ui.widget.PrivacyPolicyActivity

internal fun openPrivacyPolicyAction(activity: MainActivity): () -> Unit = {
    activity.startActivity(
        Intent(activity, PrivacyPolicyActivity::class.java).apply {
            putExtra("title", "隐私协议")
            putExtra("url", "https://www.app-site.example/#/privacy")
        }
    )
}
