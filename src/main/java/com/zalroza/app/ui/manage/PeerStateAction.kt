/*
 * Waits for a peer's ping to finish, then asks Fsvpn for that peer's state string. A failure at
 * either step yields "Error".
 */
package com.zalroza.app.ui.manage

import com.zalroza.app.net.MemberEntity
import kotlinx.coroutines.Deferred

internal class PeerStateAction(
    private val pingPeerDeferred: Deferred<Long>,
    private val peer: MemberEntity
) {
    suspend operator fun invoke(): String {
        // The peer state is only queried after the ping has finished
        try {
            // The ping's value is discarded; only whether it completed or failed matters.
            pingPeerDeferred.await()
        } catch (e: Exception) {
            e.printStackTrace()
            return "Error"
        }
        return try {
            com.telnebex.fsvpn.fsvpn.Fsvpn.peerState(peer.p2p_id)
        } catch (e: Exception) {
            e.printStackTrace()
            "Error"
        }
    }
}
