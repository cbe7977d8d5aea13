/*
 * Suspending wrapper that hands saving recent logcat output to LogHelper.
 */
package com.zalroza.app.ui.settings

import com.zalroza.app.helper.LogHelper

internal suspend fun saveRecentLogcat() {
    LogHelper.saveLogcatLastNMinutes()
}
