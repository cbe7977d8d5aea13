/*
 * Fetches the version status off the main thread, then sets the view model's update flag and
 * either opens the dialog with the first returned record or shows a toast; any exception,
 * including missing response data, becomes a logged error and a failure toast.
 */
package com.zalroza.app.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zalroza.app.helper.Logger
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.MainViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(
    viewModel: MainViewModel?,
    context: Context,
    showDialog: MutableState<Boolean>
) {
    try {
        val response = withContext(Dispatchers.IO) {
            TestApi.checkVersion(context)
        }
        // The !! throws on null data, which the catch below turns into the failure toast.
        val data = response.data!!
        // Status 3 marks that a newer version is available
        if (data.status == 3) {
            viewModel?.setHasUpdate(true)
            val entity = withContext(Dispatchers.IO) { TestApi.getVersion() }
            if (entity.recourds != null && !entity.recourds!!.isEmpty()) {
                // Only the first record is kept, and it is stored before showDialog flips so it is
                // in place when the dialog appears.
                download = entity.recourds!![0]
                showDialog.value = true
            } else {
                Toast.makeText(context, entity.message, Toast.LENGTH_SHORT).show()
            }
        } else {
            viewModel?.setHasUpdate(false)
            Toast.makeText(
                context,
                "已是最新版本，无需更新",
                Toast.LENGTH_SHORT
            ).show()
        }
    } catch (e: Exception) {
        Logger.e("SettingsScreen", "检查版本失败", "ui", e)
        Toast.makeText(context, "检查版本失败", Toast.LENGTH_SHORT).show()
    }
}
