/*
 * Fires an api_fail event with null data on each registered common callback.
 */
package com.zalroza.app.net

import com.zalroza.app.helper.CommonCallbackHelper

suspend fun notifyApiFail(): List<Unit> {
    return CommonCallbackHelper.mCommonCallbacks.map {
        it.onCommonCallback("api_fail", null)
    }
}
