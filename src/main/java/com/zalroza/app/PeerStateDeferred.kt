package com.zalroza.app

import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.net.MemberEntity

import kotlinx.coroutines.Deferred

internal suspend fun peerStateDeferred(
    pingPeerDeferred: Deferred<Long>,
    peer: MemberEntity
): String {
    // A failed ping and a failed state query both return "Error"; the ping's value is otherwise
    // unused.
    return try {
        // The peer state is only queried once the ping has finished
        pingPeerDeferred.await()

        try {
            Fsvpn.peerState(peer.p2p_id)
        } catch (e: Exception) {
            e.printStackTrace()
            "Error"
        }
    } catch (e: Exception) {
        e.printStackTrace()
        "Error"
    }
}
