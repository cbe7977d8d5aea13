/*
 * Supplies a shared callback that takes no arguments and does nothing.
 */
package com.zalroza.app.ui.console

val NoOpAction7: () -> Unit = {}
