/*
 * Supplies a shared callback whose body is empty, so invoking it does nothing.
 */
package com.zalroza.app.ui.console

val NoOpAction6: () -> Unit = {}
