/*
 * Checks the server for a newer version and, when one is offered, stores its first record, marks
 * the update in the view model and opens the update dialog. Both requests run in sequence inside
 * one try block.
 */
package com.zalroza.app

import androidx.compose.runtime.MutableState
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.TestApi
import com.zalroza.app.net.VersionEntity

suspend fun MainActivity.autoCheckUpdate(
    today: String,
    updateInfo: MutableState<VersionEntity?>,
    showUpdateDialog: MutableState<Boolean>,
) {
    try {
        TestApi.checkVersion(this).let { response ->
            Logger.d(tag, "版本检查结果", MODULE)
            response.data?.let { data ->
                if (data.status == 3) {
                    TestApi.getVersion().let { dataInfo ->
                        if (dataInfo.recourds.isNullOrEmpty()) {
                            // This leaves only the let block, so with no records the date is not
                            // saved.
                            return@let
                        }
                        updateInfo.value = dataInfo.recourds!![0]
                        viewModel.setHasUpdate(true)
                        showUpdateDialog.value = true
                        // The date is stored only after an update was found and its dialog shown.
                        SharedPreferenceUtil.getInstance().put("lastUpdateCheckDate", today)
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Failures in either request are logged and not rethrown.
        Logger.e(tag, "自动版本检查失败", MODULE, e)
    }
}
