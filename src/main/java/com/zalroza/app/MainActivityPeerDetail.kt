/*
 * Builds one peer's display entry from its member record plus a live ping and connection-state
 * lookup through Fsvpn. Lookup failures are logged and replaced with fallbacks, so neither lookup
 * can make build throw.
 */
package com.zalroza.app

import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.Logger
import com.zalroza.app.net.MemberEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.mapPeerStatus

internal class MainActivityPeerDetail(
    private val peer: MemberEntity,
    private val activity: MainActivity
) {
    fun build(): DetailEntity {
        val statusText = mapPeerStatus(peer.status)
        val ping = try {
            // Only peers the status mapping shows as online are pinged; every other peer shows 0ms.
            if (statusText == "在线") {
                Fsvpn.pingPeer(peer.p2p_id, 10L)
            } else {
                0L
            }
        } catch (e: Exception) {
            Logger.e(activity.tag, "Ping对等节点失败", activity.MODULE, e)
            0L
        }

        // A failed state lookup yields the literal "Error", which is shown as the type unless the
        // peer is this node.
        val state = try {
            Fsvpn.peerState(peer.p2p_id)
        } catch (e: Exception) {
            Logger.e(activity.tag, "获取对等节点状态失败", activity.MODULE, e)
            "Error"
        }

        // The peer whose node_id equals TestApi.nodeId is labelled "本机" whatever its state; a ping
        // of 42 renders as "42ms".
        return DetailEntity(
            name = peer.name,
            ip = peer.ip,
            os = peer.os,
            status = statusText,
            type = if (peer.node_id == TestApi.nodeId) "本机" else state,
            ping = "${ping}ms",
            endpoint = peer.endpoint,
            updateAt = peer.update_at
        )
    }
}
