/*
 * Turns peer members into DetailEntity rows with Chinese status labels. buildBasicDetailEntity
 * uses only the member's own fields and a fixed 0ms ping. The suspend buildDetailEntity also asks
 * Fsvpn for ping and peer state, but only while FsVPNService reports the core running. Both
 * builders label the member whose node_id equals TestApi.nodeId as the local machine.
 */
package com.zalroza.app.ui

import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.FsVPNService
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.entity.DetailEntity

/**
 * Only the trimmed text is matched, but an unknown status is returned as given, untrimmed.
 */
fun mapPeerStatus(status: String): String {
    return when (status.trim()) {
        "online", "onLine", "onIine" -> "在线"
        "offline", "offLine", "offIine" -> "离线"
        "frozen" -> "冻结"
        else -> status
    }
}

fun isPeerOnline(status: String): Boolean {
    // Accepts every status mapPeerStatus shows as online, and that label itself.
    return mapPeerStatus(status) == "在线"
}

fun buildBasicDetailEntity(peer: MemberEntity): DetailEntity {
    return DetailEntity(
        name = peer.name,
        ip = peer.ip,
        os = peer.os,
        status = mapPeerStatus(peer.status),
        type = if (peer.node_id == TestApi.nodeId) "本机" else "",
        ping = "0ms",
        endpoint = peer.endpoint,
        updateAt = peer.update_at,
    )
}

suspend fun buildDetailEntity(
    peer: MemberEntity,
    pingTimeoutSec: Int = 3,
): DetailEntity {
    val running = FsVPNService.isCoreRunning()
    // Failures and skipped peers both end up as 0, so "0ms" cannot tell an unreachable peer from
    // an offline one.
    val pingMs = try {
        if (running && isPeerOnline(peer.status)) {
            Fsvpn.pingPeer(peer.p2p_id, pingTimeoutSec.toLong())
        } else {
            0L
        }
    } catch (_: Exception) {
        0L
    }

    return DetailEntity(
        name = peer.name,
        ip = peer.ip,
        os = peer.os,
        status = mapPeerStatus(peer.status),
        type = try {
            // The local node check comes first, so no core call is made for it; an exception from
            // peerState shows "Error".
            when {
                peer.node_id == TestApi.nodeId -> "本机"
                running -> Fsvpn.peerState(peer.p2p_id)
                else -> ""
            }
        } catch (e: Exception) {
            "Error"
        },
        ping = "${pingMs}ms",
        endpoint = peer.endpoint,
        updateAt = peer.update_at,
    )
}
