package com.zalroza.app.net

import android.os.Handler
import android.os.Looper
import com.zalroza.app.helper.CommonCallbackHelper

/**
 * Returns postDelayed's Boolean at once; callbacks run on the main thread 500 ms later.
 */
internal suspend fun notifyServiceStart() = Handler(
    Looper.getMainLooper()
).postDelayed({
    CommonCallbackHelper.mCommonCallbacks.forEach {
        it.onCommonCallback("service_start", null)
    }
}, 500)
