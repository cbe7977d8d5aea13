/*
 * Function value that finishes the given activity when invoked.
 */
package com.zalroza.app

class CloseActivity(private val activity: MainActivity) : () -> Unit {

    override fun invoke() {
        activity.finish()
    }

}
