/*
 * Popup option that sets inclusive, so the popUpTo target destination is also removed from the
 * back stack.
 */
package com.zalroza.app

import androidx.navigation.PopUpToBuilder

private object MainActivityPageToPopUp : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
