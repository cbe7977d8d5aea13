/*
 * Runs the peer request through PrivacyGate's suspending check and sets the dialog flag to true
 * when that check reports no agreement.
 */
package com.zalroza.app.ui.console

import androidx.compose.runtime.MutableState
import com.zalroza.app.MainActivity
import com.zalroza.app.helper.PrivacyGate

/**
 * 对端隐私检查
 */
suspend fun peerPrivacyCheck(
    mainActivity: MainActivity?,
    showPrivacyDialog: MutableState<Boolean>
) {
    val agreed = PrivacyGate.checkAndExecuteSuspend {
        // With a null activity, this gated step does nothing.
        peerCheck(mainActivity)
    }
    if (!agreed) {
        setPrivacyDialogShown(showPrivacyDialog, true)
    }
}
