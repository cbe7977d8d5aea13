/*
 * Function value that opens PrivacyPolicyActivity for the user service agreement, passing a title
 * and a url as extras.
 */
package com.zalroza.app

import android.content.Intent
import com.zalroza.app.ui.widget.PrivacyPolicyActivity

class OpenUserAgreement(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        // apply sets both extras on the intent before startActivity receives it.
        activity.startActivity(Intent(activity, PrivacyPolicyActivity::class.java).apply {
            putExtra(
                "title",
                "用户服务协议"
            )
            putExtra(
                "url",
                "https://www.rental-portal.example/#/service"
            )
        })
    }
}
