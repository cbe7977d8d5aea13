/*
 * Keeps one list of message callbacks for the whole process. Instances only add or remove entries,
 * and senders loop over the list directly.
 */
package com.zalroza.app.helper

import java.util.concurrent.CopyOnWriteArrayList

class CommonCallbackHelper {
    interface CommonCallback {
        fun <T : Any?> onCommonCallback(msg: String, data: T)
    }

    // 集合放在 companion object 中，所有实例共享
    companion object {
        /**
         * Entries may appear more than once, and remove drops one copy.
         */
        val mCommonCallbacks: CopyOnWriteArrayList<CommonCallback> = CopyOnWriteArrayList()
    }

    fun addCommonCallback(commonCallback: CommonCallback) {
        mCommonCallbacks.add(commonCallback)
    }

    fun removeCommonCallback(commonCallback: CommonCallback) {
        mCommonCallbacks.remove(commonCallback)
    }
}
