/*
 * Builds the click handler that records privacy consent, closes the consent dialog, then notifies
 * the activity.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState

import com.zalroza.app.helper.PrivacyGate

internal fun agreePrivacyAction(
    activity: MainActivity,
    showPrivacyDialog: MutableState<Boolean>
): () -> Unit = {
    PrivacyGate.agree()
    showPrivacyDialog.value = false
    activity.onPrivacyAgreed()
}
