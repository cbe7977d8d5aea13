/*
 * Runs a device through a fixed chain of HTTP calls to a network service and holds the session
 * state those calls produce. getNetworkInfo resolves an identifier to a network record and stores
 * it in a saved history. It then runs getNetByUuid, joinNetWork and loginPeer in turn, and each
 * step fills atomic fields (uuid, nodeId, networkId, peerId, token) that later requests read for
 * their bodies and Bearer headers. Most of these values are also written to shared preferences.
 * Results reach listeners through the "api_fail" and "service_only_start" callbacks.
 */
package com.zalroza.app.net

import android.content.Context
import android.provider.Settings
import com.telnebex.fsvpn.fsvpn.Fsvpn
import com.zalroza.app.helper.CommonCallbackHelper
import com.zalroza.app.helper.DeviceUtil
import com.zalroza.app.helper.Logger
import com.zalroza.app.helper.PrivacyGate
import com.zalroza.app.helper.SharedPreferenceUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking

/**
 * 网络Api
 */
object TestApi {

    private const val TAG = "ApiLog"
    private const val MODULE = "api"

    /**
     * Each session value sits in an atomic holder so that any thread sees the latest write; an
     * empty string means the step that sets it has not succeeded yet.
     */
    private val _rtnPublicIp = AtomicReference("")
    val rtnPublicIp: String get() = _rtnPublicIp.get()

    private val _token = AtomicReference("")
    val token: String get() = _token.get()

    private val _networkId = AtomicReference("")
    val networkId: String get() = _networkId.get()

    private val _peerId = AtomicReference("")
    val peerId: String get() = _peerId.get()

    private val _publicIp = AtomicReference("")
    val publicIp: String get() = _publicIp.get()

    private val _nodeId = AtomicReference("")
    val nodeId: String get() = _nodeId.get()

    private val _uuid = AtomicReference<DataEntity?>(null)
    val uuid: DataEntity? get() = _uuid.get()

    /**
     * Becomes true only after loginPeer stores a non-empty token, and goes back to false after
     * close.
     */
    val isLogin: Boolean get() = token.isNotEmpty()

    /**
     * Set to the current time by a successful login and reset to 0 by close.
     */
    private val _linkTime = AtomicLong(0)
    var linkTime: Long
        get() = _linkTime.get()
        set(value) { _linkTime.set(value) }

    /**
     * Clears only the in-memory session; the stored preferences stay, so getNodeID reads the saved
     * node id again on the next join.
     */
    fun close() {
        _linkTime.set(0)
        _rtnPublicIp.set("")
        _token.set("")
        _networkId.set("")
        _peerId.set("")
        _publicIp.set("")
        _nodeId.set("")
        _uuid.set(null)
    }

    /**
     * Refreshes the public IP first so the later join body carries it. A failed request or empty
     * data sends "api_fail" to every callback and returns an empty list. On success, the join and
     * login chain in getNetByUuid finishes before the history list is returned, and any exception
     * thrown from that chain reaches the caller.
     */
    suspend fun getNetworkInfo(context: Context, identifier: String): ArrayList<DataEntity> {
        getPubIp()
        //获取标识
        val res = try {
            RequestApi.postData<SimpleNetworkResEntity>(
                url = "https://api.netlink.example/api/v1/netlink/peer/get_networks_by_identifier",
                body = mapOf(
                    "identifier" to identifier
                ),
                headers = mapOf(
                    "Content-Type" to "application/json"
                )
            )
        } catch (e: Exception) {
            Logger.e(TAG, "获取网络标识失败", MODULE, e)
            CommonCallbackHelper.mCommonCallbacks.forEach { it.onCommonCallback("api_fail", null) }
            return ArrayList()
        }
        if (res.data != null) {
            // Stored before the history update because the call below reads the field back through
            // uuid!!.
            _uuid.set(res.data)
            Logger.i(TAG, "获取网络标识成功", MODULE)
            //获取标识的网络信息
            return (putHisNetWork(uuid!!)).also { _ ->
                getNetByUuid(context)
            }
        }
        Logger.e(TAG, "网络标识响应数据为空", MODULE)
        CommonCallbackHelper.mCommonCallbacks.forEach { it.onCommonCallback("api_fail", null) }
        return ArrayList()
    }

    /**
     * Loads the saved history JSON, and an unparsable string leaves the list empty. Stamps the new
     * entry with the current time and drops duplicates and entries dated later than it. The entry
     * is then appended, the list sorted newest first, saved back and returned.
     */
    private fun putHisNetWork(hisUuid: DataEntity): ArrayList<DataEntity> {
        val hisNetWork = ArrayList<DataEntity>()
        val hisNetStr = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getString("hisNetWork", "")!!
        val type = object : TypeToken<ArrayList<DataEntity>>() {}.type
        try {
            if (hisNetStr.isNotEmpty()) {
                hisNetWork.addAll(Gson().fromJson(hisNetStr, type))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //去重，同时移除比当前记录更新的条目
        hisUuid.time = System.currentTimeMillis()
        with(hisNetWork.iterator()) {
            while (hasNext()) {
                val saved = next()
                // An entry matching both uuid and name gives null and is removed. Any other entry
                // is kept only if its time is not later than the new stamp. Example: new {A, N,
                // 200}; saved {A, N, 100} is removed, saved {B, M, 150} is kept, and the result is
                // [A@200, B@150].
                val isKept = (if (hisUuid.uuid != saved.uuid) hisUuid else
                    if (hisUuid.name != saved.name) hisUuid else
                        null)?.let {
                    saved.time <= it.time }
                if (isKept == true) {
                    continue
                }
                remove()
            }
        }
        hisNetWork.add(hisUuid)
        hisNetWork.sortByDescending { it.time }
        SharedPreferenceUtil.getInstance().put("hisNetWork", Gson().toJson(hisNetWork))
        return hisNetWork
    }

    /**
     * Passing hisUuid, such as an entry picked from the history, replaces the current record and
     * refreshes its history timestamp. Without it, the uuid already held is used, or an empty
     * string if none is held. Request exceptions are not caught here.
     */
    suspend fun getNetByUuid(context: Context, hisUuid: DataEntity? = null) {

        if (hisUuid != null) {
            _uuid.set(hisUuid)
            putHisNetWork(uuid!!)
        }

        //通过uuid获取网络信息
        val res = RequestApi.postData<GetNetByUuidResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/get_networks_by_uuid",
            body = mapOf(
                "uuid" to (uuid?.uuid?:"")
            ),
            headers = mapOf(
                "Content-Type" to "application/json"
            )
        )
        Logger.i(TAG, "获取网络信息成功", MODULE)
        // The uuid is saved before the response is checked, so it is kept even when data is null.
        SharedPreferenceUtil.getInstance().put("uuid", uuid)
        if (res.data == null) {
            runBlocking {
                CommonCallbackHelper.mCommonCallbacks.forEach { it.onCommonCallback("api_fail", null) }
            }
            return
        }
        // The returned network's identifier and id are saved before joining.
        SharedPreferenceUtil.getInstance().put("identifier", res.data!!.network.identifier)
        SharedPreferenceUtil.getInstance().put("id", res.data!!.network.id)

        //加入网络
        joinNetWork(context)
    }

    /**
     * getNodeID runs first so the body carries a node id; if privacy consent is missing, nodeId
     * keeps its previous value, which may be empty. If the response has no data, networkId and
     * rtnPublicIp keep their old values, but the success log and loginPeer still run.
     */
    suspend fun joinNetWork(context: Context) {

        getNodeID(context)
        val res = RequestApi.postData<JoinNetResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/join_network",
            body = mapOf(
                "nodeId" to nodeId,
                "nodeName" to DeviceUtil.name,
                "nodeOs" to "Android",
                "nodeArch" to DeviceUtil.kernelArchitecture,
                "nodeVersion" to DeviceUtil.getAppVersion(context),
                "nodeMac" to DeviceUtil.getMacAddress(),
                "uuid" to (uuid?.uuid?:""),
                "publicIp" to publicIp,
            ),
            headers = mapOf(
                "Content-Type" to "application/json"
            )
        )
        res.data?.let {
            _networkId.set(it.networkId)
            _rtnPublicIp.set(it.ip)
            SharedPreferenceUtil.getInstance().put("networkId", networkId)
            SharedPreferenceUtil.getInstance().put("rtnPublicIp", rtnPublicIp)
        }
        Logger.i(TAG, "加入网络成功", MODULE)

        //登录
        loginPeer(context)
    }

    /**
     * Sends update_version without reading its response, then logs in. Only a login with data sets
     * peerId, token, the peer snapshot and linkTime. The later steps still run with whatever
     * peerId and token are held.
     */
    suspend fun loginPeer(context: Context) {

        RequestApi.postData<Any>(
            url = "https://api.netlink.example/api/v1/netlink/peer/update_version",
            body = mapOf(
                "node_id" to nodeId,
                "version" to DeviceUtil.getAppVersion(context)
            ),
            headers = mapOf(
                "Content-Type" to "application/json"
            )
        )
        val peerLoginReq = PeerLogin.PeerLoginReqEntity(
            DeviceUtil.name,
            DeviceUtil.kernelArchitecture,
            "android",
            DeviceUtil.getAppVersion(context),
            nodeId,
            DeviceUtil.getMacAddress()
        )
        val res = RequestApi.postData<PeerLogin.PeerLoginResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/login",
            body = peerLoginReq.toMap(),
            headers = mapOf(
                "Content-Type" to "application/json"
            )
        )
        res.data?.let {
            Logger.i(TAG, "登录成功", MODULE)
            Logger.i(TAG, "nodeId = $nodeId", MODULE)
            _peerId.set(it.peerId)
            _token.set(it.token)
            SharedPreferenceUtil.getInstance().put("peerId", peerId)
            SharedPreferenceUtil.getInstance().put("token", token)
            // The first page of peers is fetched with the new token, and "onlinePeers" is
            // rewritten only when the stored string differs from the new list's Gson JSON.
            val newPeerList = getPeers()
            val localPeerListStr = SharedPreferenceUtil.getInstance().sharedPreferencesInstance.getString("onlinePeers", "")!!
            if (localPeerListStr != Gson().toJson(newPeerList)) {
                Logger.d(TAG, "在线成员已更新", MODULE)
                SharedPreferenceUtil.getInstance().put("onlinePeers", newPeerList)
            }
            Logger.d(TAG, "获取在线成员", MODULE)
            _linkTime.set(System.currentTimeMillis())
        }
        val updateNodeInfoReq = UpdateNodeInfo.UpdateNodeInfoReqEntity(
            peer_id = peerId,
            publicIp = publicIp,
            mac = DeviceUtil.getMacAddress()
        )
        // Unlike the other requests in this chain, a failure of this call is logged and ignored so
        // the login can finish.
        try {
            RequestApi.postData<UpdateNodeInfo.UpdateNodeInfoResEntity>(
                url = "https://api.netlink.example/api/v1/netlink/peer/update_node_login_info",
                body = updateNodeInfoReq.toMap(),
                headers = mapOf(
                    "Content-Type" to "application/json",
                    "Authorization" to "Bearer $token"
                )
            )
            Logger.d(TAG, "更新节点登录信息", MODULE)
        } catch (e: Exception) {
            Logger.w(TAG, "更新节点登录信息失败，继续执行", MODULE, e)
        }
        val onlineRouteMembers = getOnlineRouteMembers()
        // The relays are saved as a comma-separated string, or null when there is no route data.
        SharedPreferenceUtil.getInstance().put("relays", onlineRouteMembers?.relays?.joinToString())
        // "service_only_start" is sent even if the login response had no data.
        runBlocking {
            CommonCallbackHelper.mCommonCallbacks.forEach { it.onCommonCallback("service_only_start", null) }
        }
    }

    /**
     * Makes a single request at offset 0. The current networkId fills the %s in the URL and the
     * token is used for auth. Returns the members sorted by name, or an empty list when data is
     * null.
     */
    suspend fun getPeers(): List<MemberEntity> {
        val peerList = ArrayList<MemberEntity>()

        val res = RequestApi.getData<GetNetworkPeersResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/network/%s/peers",
            path = networkId,
            params = GetNetworkPeersReqEntity(
                offset = "0",
                sort = "254",
            ).toMap(),
            auth = token
        )

        res.data?.let {
            peerList.addAll(it.members)
        }
        return peerList.sortedBy { it.name }
    }

    /**
     * Requests page after page, advancing the offset by each page's size until offset plus page
     * size reaches total. Example: total 25 with pages of 10 gives 0+10<25, then 10+10<25, then
     * 20+5=25, so it stops with 25 members. A page with null data ends the loop early.
     */
    suspend fun getAllPeers(): List<MemberEntity> {
        val peerList = ArrayList<MemberEntity>()

        var offset = 0
        var flag = true

        while (flag) {
            val res = RequestApi.getData<GetNetworkPeersResEntity>(
                url = "https://api.netlink.example/api/v1/netlink/network/%s/peers",
                path = networkId,
                params = GetNetworkPeersReqEntity(offset = offset.toString()).toMap(),
                auth = token
            )

            res.data?.let {
                peerList.addAll(it.members)

                flag = it.offset.toInt() + it.members.size < it.total.toInt()
                offset += it.members.size
            }?: break
        }
        return peerList
    }

    /**
     * Returns, as a string, the size of the first page requested with the "online" sort, or "0"
     * when data is null.
     */
    suspend fun getOnline(): String {

        val res = RequestApi.getData<GetNetworkPeersResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/network/%s/peers",
            path = networkId,
            params = GetNetworkPeersReqEntity(
                offset = "0",
                sort = "254",
                sortEnum = "online"
            ).toMap(),
            auth = token
        )

        return "${res.data?.members?.size?:0}"
    }

    /**
     * Sends two requests in order: the p2p id from Fsvpn.localID(), then the member endpoint keyed
     * by nodeId and uuid. An exception from the first request stops the second, and neither
     * response is read.
     */
    suspend fun uploadId(endpoint: String) {

        Logger.d(TAG, "上传本地ID", MODULE)

        RequestApi.postData<UpdateP2PId.UpdateP2PIdResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/update_p2pid",
            body = UpdateP2PId.UpdateP2PIdReqEntity(
                peerId,
                networkId,
                Fsvpn.localID()
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )

        Logger.d(TAG, "更新P2P ID", MODULE)

        val updateEndpointReq = UpdateEndpoint.UpdateEndpointReqEntity(
            nodeId,
            uuid?.uuid?:"",
            endpoint
        )

        Logger.d(TAG, "更新成员端点", MODULE)

        RequestApi.postData<UpdateEndpoint.UpdateEndpointResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/update_member_endpoint",
            body = updateEndpointReq.toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )

        Logger.d(TAG, "成员端点更新完成", MODULE)
    }

    suspend fun updateName(name: String) {
        val res = RequestApi.postData<UpdateName.UpdateNameResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/update_name",
            body = UpdateName.UpdateNameReqEntity(
                nodeId,
                name
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )
        // The local device name changes only when the server returns code 0, and later join and
        // login bodies send this name.
        if (res.code == 0) {
            DeviceUtil.name = name
        }
        Logger.d(TAG, "更新名称", MODULE)
    }

    /**
     * Always reports the status "online" for the current nodeId and uuid, without reading the
     * response.
     */
    suspend fun updateStatus() {
        RequestApi.postData<UpdateStatus.UpdateStatusReqEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/update_status",
            body = UpdateStatus.UpdateStatusReqEntity(
                nodeId,
                uuid?.uuid?:"",
                "online"
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )
        Logger.d(TAG, "更新状态", MODULE)
    }

    /**
     * Returns the response data as it is, so the caller gets null when the server sends none.
     */
    suspend fun getOnlineRouteMembers(): OnlineRouteMembers.OnlineRouteMembersDataEntity? {
        Logger.d(TAG, "获取在线路由成员", MODULE)
        val res = RequestApi.postData<OnlineRouteMembers.OnlineRouteMembersResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/get_online_route_Members",
            body = OnlineRouteMembers.OnlineRouteMembersEntity(
                peerId,
                networkId
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )
        Logger.d(TAG, "在线路由成员获取完成", MODULE)
        return res.data
    }

    suspend fun sendHeartbeat() {
        RequestApi.postData<Heartbeat.HeartbeatResEntity>(
            url = "https://api.netlink.example/api/v1/netlink/peer/heartbeat",
            body = Heartbeat.HeartbeatReqEntity(
                peerId,
                networkId
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )
        Logger.d(TAG, "发送心跳", MODULE)
    }

    /**
     * Does nothing without privacy consent. Otherwise it reuses the saved node id so the value
     * stays the same across sessions, and only on first use reads ANDROID_ID and saves it.
     */
    private fun getNodeID(context: Context) {
        if (!PrivacyGate.isAgreed()) {
            Logger.w(TAG, "用户未同意隐私政策，跳过节点ID获取", MODULE)
            return
        }
        _nodeId.set(SharedPreferenceUtil.getInstance().sharedPreferencesInstance
            .getString("nodeId", "")!!)
        if (nodeId.isEmpty()) {
            _nodeId.set(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            SharedPreferenceUtil.getInstance().put("nodeId", _nodeId.get())
        }
        Logger.d(TAG, "初始化节点ID", MODULE)
    }

    /**
     * Unlike getNodeID, this ignores any saved value and always overwrites it with ANDROID_ID,
     * still only after privacy consent.
     */
    fun resetNodeID(context: Context) {
        if (!PrivacyGate.isAgreed()) {
            Logger.w(TAG, "用户未同意隐私政策，跳过节点ID重置", MODULE)
            return
        }
        _nodeId.set(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
        SharedPreferenceUtil.getInstance().put("nodeId", _nodeId.get())
        Logger.d(TAG, "重置节点ID", MODULE)
    }

    /**
     * Posts to a different host than the session calls. Before login the token is empty, so the
     * header is just "Bearer ".
     */
    suspend fun checkVersion(context: Context): CheckVersionResEntity {
        return RequestApi.postData<CheckVersionResEntity>(
            url = "https://ipify.netlink.example/checkVersion",
            body = CheckVersionReqEntity(
                os = "android",
                curVersion = DeviceUtil.getAppVersion(context)
            ).toMap(),
            headers = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "Bearer $token"
            )
        )
    }

    suspend fun getVersion(): GetVersionResEntity {
        return RequestApi.getData<GetVersionResEntity>(
            url = "https://ipify.netlink.example/getVersion",
            params = GetVersionReqEntity(
                os = "android"
            ).toMap(),
            auth = token
        )
    }

    /**
     * A successful lookup is saved. On failure the last saved address is used instead, or an empty
     * string if none was ever saved.
     */
    suspend fun getPubIp() {
        val pubIpCall = getPublicIp()
        val pubIp: String
        if (pubIpCall.isSuccess) {
            pubIp = pubIpCall.getOrNull()!!
            SharedPreferenceUtil.getInstance().put("publicIp", pubIp)
            Logger.i(TAG, "获取公网IP成功", MODULE)
        } else {
            Logger.e(TAG, "获取公网IP失败", MODULE, pubIpCall.exceptionOrNull())
            pubIp = SharedPreferenceUtil.getInstance().sharedPreferencesInstance
                .getString("publicIp", "")!!
        }
        _publicIp.set(pubIp)
    }
}
