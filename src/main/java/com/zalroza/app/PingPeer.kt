/*
 * Pings a peer only when its status matches either online label, and returns 0 when the peer is
 * offline or the ping throws.
 */
package com.zalroza.app

import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.Logger
import com.zalroza.app.net.MemberEntity

internal fun pingPeer(peer: MemberEntity, activity: MainActivity): Long {
    return try {
        if ("online" == peer.status || peer.status == "在线") {
            Logger.d("pingPeer", "Ping对等节点", activity.MODULE)

            Fsvpn.pingPeer(peer.p2p_id, 10L)
        } else
            0
    } catch (e: Exception) {
        e.printStackTrace()
        0
    }
}
