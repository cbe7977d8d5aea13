/*
 * Wraps a fixed progress value as a function returning it on each call.
 */
package com.zalroza.app.ui.list

class ProgressPercentage(private val progressPercentage: Float) : () -> Float {
    override fun invoke(): Float = progressPercentage
}
