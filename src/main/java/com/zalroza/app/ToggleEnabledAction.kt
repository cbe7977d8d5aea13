/*
 * Function value that forwards to the activity view model's toggleEnabled.
 */
package com.zalroza.app

class ToggleEnabledAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.viewModel.toggleEnabled()
    }
}
