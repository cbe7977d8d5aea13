package com.zalroza.app.ui.link

import android.content.Context
import com.zalroza.app.net.DataEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.MainViewModel

// Fetches the public IP first, then connects to the most recent history entry.
suspend fun linkScreenAutoConnect(mainViewModel: MainViewModel, history: ArrayList<DataEntity>, context: Context) {
    mainViewModel.hasAutoConnected = true
    TestApi.getPubIp()
    // history[0] throws on an empty list, and by then hasAutoConnected is already true.
    linkNetWorkInternal(mainViewModel, context, history[0])
}
