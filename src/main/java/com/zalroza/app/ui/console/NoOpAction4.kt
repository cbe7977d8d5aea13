/*
 * Supplies a shared callback that does nothing when it is invoked.
 */
package com.zalroza.app.ui.console

val NoOpAction4: () -> Unit = {}
