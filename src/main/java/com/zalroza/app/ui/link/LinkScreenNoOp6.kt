/*
 * Callback object whose invoke body is empty, so calls do nothing.
 */
package com.zalroza.app.ui.link

object LinkScreenNoOp6 : () -> Unit {
    override fun invoke() {
    }
}
