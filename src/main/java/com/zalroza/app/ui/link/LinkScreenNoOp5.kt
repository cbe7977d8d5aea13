/*
 * Stateless () -> Unit object; calling it has no effect at all.
 */
package com.zalroza.app.ui.link

object LinkScreenNoOp5 : () -> Unit {
    override fun invoke() {
    }
}
