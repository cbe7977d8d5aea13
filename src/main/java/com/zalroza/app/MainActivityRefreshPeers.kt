/*
 * Builds every fetched peer's detail concurrently on the IO dispatcher and publishes them to the
 * view model in one update.
 */
package com.zalroza.app

import com.zalroza.app.net.MemberEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.refreshPeers(activity: MainActivity, fetchedList: List<MemberEntity>) {
    // awaitAll keeps the fetched order, so the list changes only once all builds finish.
    activity.viewModel.setList(fetchedList.map { peer ->
        async(Dispatchers.IO) {
            MainActivityPeerDetail(peer, activity).build()
        }
    }.awaitAll())
}
