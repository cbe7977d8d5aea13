/*
 * Wraps closeLinkAction in PrivacyGate's suspending check and, if that check reports no agreement,
 * raises the privacy dialog through the caller's MutableState flag.
 */
package com.zalroza.app.ui.console

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalroza.app.MainActivity
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.ui.MainViewModel

/**
 * 关闭链接前的隐私检查
 */
suspend fun closePrivacyCheck(
    viewModel: MainViewModel,
    mainActivity: MainActivity,
    onToggle: () -> Unit,
    context: Context,
    showPrivacyDialog: MutableState<Boolean>
) {
    val agreed = PrivacyGate.checkAndExecuteSuspend {
        closeLinkAction(viewModel, mainActivity, onToggle, context)
    }
    // Only a false result touches the flag, so agreement leaves the dialog state as it was.
    if (!agreed) {
        setPrivacyDialogShown(showPrivacyDialog, true)
    }
}
