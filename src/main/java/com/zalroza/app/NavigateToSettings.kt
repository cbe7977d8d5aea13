/*
 * Function value that navigates to the Settings route with single-top options.
 */
package com.zalroza.app

class NavigateToSettings(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.navController.navigate(Settings.route, SingleTopNavOptions)
    }
}
