/*
 * Defines the Gson request and response models for the network API. Responses extend BaseResEntity
 * to inherit code and message and carry their payload in a nullable data field. Requests extend
 * BaseReqEntity, whose toMap turns the properties into a string map for sending. Related request
 * and response types are grouped under one object per call.
 */
package com.zalroza.app.net

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.serialization.Serializable

@Serializable
open class BaseResEntity {
    /**
     * Both fields have defaults, so a response that lacks code or message still parses, with 0 and
     * an empty string.
     */
    var code: Int = 0
    var message: String = ""
}

@Serializable
open class BaseReqEntity {
    /** 按字段名转成请求体 */
    fun toMap(): Map<String, String> {
        val gson = Gson()
        return gson.fromJson(gson.toJson(this), object : TypeToken<Map<String, String>>() {}.type)
    }
}

/**
 * Every parameter has a default, so Kotlin provides a no-argument constructor and any keys missing
 * from the JSON keep these defaults; the same holds for the other models here.
 */
data class DataEntity(
    var uuid: String = "",
    var name: String = "",
    var time: Long = 0L,
)

/**
 * Because this is a data class over BaseResEntity, equals, hashCode and toString cover only data
 * and not the inherited code and message.
 */
data class SimpleNetworkResEntity(var data: DataEntity? = null) : BaseResEntity()

data class NetworkEntity(
    var id: String = "",
    var identifier: String = "",
    var name: String = "",
    var cidr: String = "",
)

data class GetNetByUuidDataEntity(var network: NetworkEntity = NetworkEntity())

data class GetNetByUuidResEntity(var data: GetNetByUuidDataEntity? = null) : BaseResEntity()

data class JoinNetDataEntity(var networkId: String = "", var ip: String = "")

data class JoinNetResEntity(var data: JoinNetDataEntity? = null) : BaseResEntity()

/**
 * The snake_case property names match the JSON keys directly, because Gson uses them exactly as
 * written.
 */
data class MemberEntity(
    var node_id: String = "",
    var p2p_id: String = "",
    var name: String = "",
    var ip: String = "",
    var os: String = "",
    var status: String = "",
    var endpoint: String = "",
    var update_at: String = "",
)

data class GetNetworkPeersReqEntity(
    var offset: String = "0",
    var sort: String = "",
    var sortEnum: String = "",
) : BaseReqEntity()

data class GetNetworkPeersDataEntity(
    var members: List<MemberEntity> = emptyList(),
    var offset: Int = 0,
    var total: Int = 0,
)

data class GetNetworkPeersResEntity(var data: GetNetworkPeersDataEntity? = null) : BaseResEntity()

object PeerLogin {
    data class PeerLoginReqEntity(
        var name: String = "",
        var arch: String = "",
        var os: String = "",
        var version: String = "",
        var node_id: String = "",
        var mac: String = "",
    ) : BaseReqEntity()

    data class PeerLoginDataEntity(var peerId: String = "", var token: String = "")

    data class PeerLoginResEntity(var data: PeerLoginDataEntity? = null) : BaseResEntity()
}

object OnlineRouteMembers {
    data class OnlineRouteMembersEntity(var peerId: String = "", var networkId: String = "") : BaseReqEntity()

    /**
     * route_cidr stays null when the key is absent or null.
     */
    data class NodeOnlineMembers(var p2p_id: String = "", var route_cidr: String? = null)

    data class OnlineRouteMembersDataEntity(
        var routeMembers: List<NodeOnlineMembers> = emptyList(),
        var relays: List<String> = emptyList(),
    )

    data class OnlineRouteMembersResEntity(var data: OnlineRouteMembersDataEntity? = null) : BaseResEntity()
}

object UpdateP2PId {
    data class UpdateP2PIdReqEntity(var peerId: String = "", var networkId: String = "", var p2pId: String = "") : BaseReqEntity()

    class UpdateP2PIdResEntity : BaseResEntity()
}

object UpdateEndpoint {
    data class UpdateEndpointReqEntity(var nodeId: String = "", var uuid: String = "", var endpoint: String = "") : BaseReqEntity()

    class UpdateEndpointResEntity : BaseResEntity()
}

object UpdateName {
    data class UpdateNameReqEntity(var nodeId: String = "", var name: String = "") : BaseReqEntity()

    class UpdateNameResEntity : BaseResEntity()
}

object UpdateStatus {
    data class UpdateStatusReqEntity(var nodeId: String = "", var uuid: String = "", var status: String = "") : BaseReqEntity()
}

object Heartbeat {
    data class HeartbeatReqEntity(var peerId: String = "", var networkId: String = "") : BaseReqEntity()

    class HeartbeatResEntity : BaseResEntity()
}

data class CheckVersionReqEntity(var os: String = "", var curVersion: String = "") : BaseReqEntity()

data class CheckVersionDataEntity(var status: Int = 0)

data class CheckVersionResEntity(var data: CheckVersionDataEntity? = null) : BaseResEntity()

data class GetVersionReqEntity(var os: String = "") : BaseReqEntity()

data class VersionEntity(
    var versionName: String? = null,
    var update: String? = null,
    var url: String? = null,
    var downloadApkUrl: String? = null,
)

/**
 * The list is read from the JSON key spelled exactly like this property name.
 */
data class GetVersionResEntity(var recourds: List<VersionEntity>? = null) : BaseResEntity()

data class Chunk(
    val index: Int = 0,
    val start: Long = 0L,
    val size: Long = 0L,
    val uploaded: Boolean = false,
)

/** 本地传输任务，字段名与核心返回的任务 JSON 一致 */
data class UploadTask(
    val id: String = "",
    val fileName: String = "",
    val fileSize: Long = 0L,
    val status: String = "",
    val progress: Long = 0L,
    val speed: Double = 0.0,
    val startTime: String = "",
    val endTime: String = "",
    val chunks: List<Chunk> = emptyList(),
    val fileId: String = "",
    val serverIp: String = "",
    val filePath: String = "",
    val lastActiveTime: String = "",
    val relativePath: String = "",
    val rootPath: String = "",
)
