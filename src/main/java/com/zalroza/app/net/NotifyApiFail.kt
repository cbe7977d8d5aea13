package com.zalroza.app.net

import com.zalroza.app.helper.CommonCallbackHelper

suspend fun notifyApiFail(): List<Unit> {
    val commonCallbacks = CommonCallbackHelper.mCommonCallbacks
    // Each registered callback gets "api_fail" with null data; none registered returns empty.
    return commonCallbacks.map {
        it.onCommonCallback("api_fail", null)
    }
}
