/*
 * Function value that forwards to the activity view model's incrementCount.
 */
package com.zalroza.app

class IncrementCountAction(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.viewModel.incrementCount()
    }
}
