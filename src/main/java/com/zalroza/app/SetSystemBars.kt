/*
 * Function value that styles the system bars: every bar is made transparent first, then the
 * navigation bar alone gets a theme color.
 */
package com.zalroza.app

import androidx.compose.ui.graphics.Color
import com.zalroza.app.ui.theme.CustomColor
import com.google.accompanist.systemuicontroller.SystemUiController

class SetSystemBars(
    private val systemUiController: SystemUiController,
    private val useDarkIcons: Boolean,
) : () -> Unit {

    override fun invoke() {
        systemUiController.setSystemBarsColor(
            color = Color.Transparent,
            darkIcons = useDarkIcons,
        )
        // This must follow setSystemBarsColor, which also colors the navigation bar; in the
        // reverse order it would end up transparent.
        systemUiController.setNavigationBarColor(
            color = CustomColor.secondaryBgColorEnd,
            darkIcons = useDarkIcons,
        )
    }
}
