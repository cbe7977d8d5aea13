package com.zalroza.app.ui.manage

import com.zalroza.app.helper.Logger
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.ui.mapPeerStatus

internal class PingPeerAction(
    private val peer: MemberEntity
) {
    suspend operator fun invoke(): Long {
        return try {
            // Every spelling the status mapping shows as online counts. Other peers are not pinged
            // and yield 0.
            if (mapPeerStatus(peer.status) == "在线") {
                Logger.d("ManageScreen", "Ping对等节点", "ui")
                com.telnebex.fsvpn.fsvpn.Fsvpn.pingPeer(peer.p2p_id, 10)
            } else {
                0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed ping also returns 0.
            0L
        }
    }
}
