/*
 * Checks the app's network-side rules against the stub server: the saved history of linked
 * networks, how peer statuses are mapped and peers ordered, when saving peer data restarts the
 * tunnel service, the headers and token the HTTP helpers need, and paging through a network's
 * peers. Several tests link first with TestApi.getNetworkInfo. Later calls in the same test read
 * TestApi.networkId and TestApi.token after that link.
 */
package com.zalroza.app

import android.os.Looper
import com.google.gson.Gson
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.SharedPreferenceUtil
import com.zalroza.app.net.DataEntity
import com.zalroza.app.net.GetNetworkPeersResEntity
import com.zalroza.app.net.OnlineRouteMembers
import com.zalroza.app.net.RequestApi
import com.zalroza.app.net.SimpleNetworkResEntity
import com.zalroza.app.net.TestApi
import com.zalroza.app.stubs.netlink.NetlinkServer
import com.zalroza.app.ui.MainViewModel
import com.zalroza.app.ui.entity.DetailEntity
import com.zalroza.app.ui.mapPeerStatus
import io.ktor.client.features.ClientRequestException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest : AppTestBase() {
    @Test
    fun theHistoryKeepsEachNetworkOnceNewestFirst() = runBlocking {
        // DEMO-2026 is linked twice with HOME-0001 in between: a history that kept duplicates
        // would hold three entries, and one that kept first-seen order would put the home network
        // first.
        TestApi.getNetworkInfo(app, "DEMO-2026")
        TestApi.getNetworkInfo(app, "HOME-0001")
        val history = TestApi.getNetworkInfo(app, "DEMO-2026")
        assertEquals(listOf("演示网络", "家庭网络"), history.map { it.name })
        // The history is also persisted as a JSON array under hisNetWork, and reading it back with
        // Gson must give the same entries in the same order, so what is shown and what is stored
        // cannot drift apart.
        val saved = Gson().fromJson(SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("hisNetWork", ""), Array<DataEntity>::class.java)
        assertEquals(history, saved.toList())
    }

    @Test
    fun peersAreShownOnlineFirstThenByLastOctetWithStatusesInChinese() {
        assertEquals(listOf("在线", "在线", "离线", "冻结", "unknown"), listOf("onIine", " onLine ", "offIine", "frozen", "unknown").map(::mapPeerStatus))
        val model = MainViewModel()
        // Expected order traced: c (last octet 3) and b (last octet 9) both count as online, c
        // through the raw online status and b through the already mapped one, so they come first
        // in octet order; a is offline and goes last although it is listed first.
        model.setList(listOf(DetailEntity(name = "a", ip = "10.66.0.20/24", status = "离线"),
            DetailEntity(name = "b", ip = "10.66.0.9/24", status = "在线"), DetailEntity(name = "c", ip = "10.66.0.3/24", status = "online")))
        assertEquals(listOf("c", "b", "a"), model.list.value.map { it.name })
    }

    @Test
    fun onlyAChangeOfRoutesOrRelaysRestartsTheService() {
        // The recorder catches every message sent through CommonCallbackHelper, which is how
        // saveList asks the service to stop and start.
        val received = mutableListOf<String>()
        CommonCallbackHelper().addCommonCallback(object : CommonCallbackHelper.CommonCallback {
            override fun <T> onCommonCallback(msg: String, data: T) {
                received += msg
            }
        })
        val routes = listOf(OnlineRouteMembers.NodeOnlineMembers("p1", "192.168.50.0/24"))
        val model = MainViewModel()
        model.saveList(emptyList(), routes, listOf("r1:1", "r2:2"))
        // The close is sent at once, but the start only after the main looper has run for a while,
        // so the virtual clock is advanced before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("service_close", "service_start"), received)
        // The same route and relays in another order send no new messages, so the comparison
        // ignores order and received keeps the two messages from the first save.
        model.saveList(emptyList(), routes.reversed(), listOf("r2:2", "r1:1"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(2, received.size)
        // Dropping a relay is a real change, and its close arrives before the looper is advanced
        // at all.
        model.saveList(emptyList(), routes, listOf("r1:1"))
        assertEquals("service_close", received.last())
    }

    @Test
    fun requestsSendTheirHeadersAndOnlyATokenOpensThePeerList() = runBlocking {
        val url = "https://api.netlink.example/api/v1/netlink/peer/get_networks_by_identifier"
        // the body is sent as JSON only under the JSON Content-Type that the header map gives
        assertTrue(runCatching { RequestApi.postData<SimpleNetworkResEntity>(url, body = mapOf("identifier" to "DEMO-2026")) }.isFailure)
        assertEquals("演示网络", RequestApi.postData<SimpleNetworkResEntity>(url, mapOf("Content-Type" to "application/json"),
            mapOf("identifier" to "DEMO-2026")).data!!.name)

        TestApi.getNetworkInfo(app, "DEMO-2026")
        val peers = "https://api.netlink.example/api/v1/netlink/network/%s/peers"
        // Without a token the peers request is refused with HTTP 401, which ktor raises as
        // ClientRequestException; the same call with TestApi.token returns the two members the
        // demo network starts with.
        val refused = runCatching { RequestApi.getData<GetNetworkPeersResEntity>(peers, TestApi.networkId, mapOf("offset" to "0")) }
        assertEquals(401, (refused.exceptionOrNull() as ClientRequestException).response.status.value)
        assertEquals(2, RequestApi.getData<GetNetworkPeersResEntity>(peers, TestApi.networkId, mapOf("offset" to "0"), TestApi.token).data!!.total)
    }

    @Test
    fun allPeersAreFetchedPageAfterPage() = runBlocking {
        TestApi.getNetworkInfo(app, "DEMO-2026")
        val demo = server.network("DEMO-2026")
        // The 25 extra nodes plus the 2 the demo network already holds give 27 members; at 20 per
        // page that is one full page and one page of 7, so a fetch that stopped after the first
        // page would return only 20.
        repeat(25) { demo.nodes["node-$it"] = NetlinkServer.Node("node-$it", "节点$it", "linux", "amd64", "1.0.0", "", ip = "10.66.0.${100 + it}/24") }
        val peers = withTimeout(10_000) { TestApi.getAllPeers() }   // the server's pages hold 20 members
        // The ids must match the server's node map exactly, so no member is lost or fetched twice
        // across the page boundary; the timeout above ends the test if paging never stops.
        assertEquals(demo.nodes.keys, peers.map { it.node_id }.toSet())
        assertEquals(27, peers.size)
    }
}
