/*
 * Singleton () -> Unit whose invoke does nothing, for empty callbacks.
 */
package com.zalroza.app.ui.link

object LinkScreenNoOp3 : () -> Unit {
    override fun invoke() {
    }
}
