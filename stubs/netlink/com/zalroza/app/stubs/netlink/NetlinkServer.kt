package com.zalroza.app.stubs.netlink

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Stand-in for the netlink API server (api.netlink.example, ipify.netlink.example), which can't be
 * had here. A small HTTPS server on this machine that keeps networks, nodes, tokens, routes and
 * versions in memory, seeded from netlink-data.json, and answers every call TestApi makes from
 * that state. The JVM reaches it through the hosts file and trust store named in the app module's
 * surefire argLine; its key store is made by keytool during the build (the same file).
 */
class NetlinkServer(
    private val port: Int = 443,
    private val keyStore: String = System.getProperty("javax.net.ssl.trustStore"),
    private val password: String = System.getProperty("javax.net.ssl.trustStorePassword"),
    dataFile: File = File(System.getProperty("netlink.data", "../stubs/netlink/netlink-data.json")),
) {
    class Node(
        val nodeId: String,
        var name: String,
        var os: String,
        var arch: String,
        var version: String,
        var mac: String,
        var publicIp: String = "",
        var ip: String = "",
        var peerId: String = "",
        var p2pId: String = "",
        var endpoint: String = "",
        var routes: List<String> = emptyList(),
        var status: String = "offline",
        var lastHeartbeat: Long = 0L,
        var updateAt: Long = System.currentTimeMillis(),
    )

    class Network(
        val id: String,
        val uuid: String,
        val identifier: String,
        val name: String,
        val cidr: String,
        val relays: List<String>,
        val nodes: MutableMap<String, Node> = ConcurrentHashMap(),
    )

    class Version(val os: String, val versionCode: Long, val versionName: String, val update: String, val url: String)

    val networks = mutableListOf<Network>()
    val versions = mutableListOf<Version>()
    /** token -> nodeId */
    val tokens = ConcurrentHashMap<String, String>()
    /** Every request as "METHOD path", in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val gson = Gson()
    private var server: HttpsServer? = null

    init {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val now = System.currentTimeMillis()
        for (n in data.getAsJsonArray("networks").map { it.asJsonObject }) {
            val network = Network(n.str("id"), n.str("uuid"), n.str("identifier"), n.str("name"), n.str("cidr"),
                n.getAsJsonArray("relays").map { it.asString })
            networks += network
            for (m in n.getAsJsonArray("nodes").map { it.asJsonObject }) {
                // seeded nodes count as having just sent a heartbeat
                val node = Node(m.str("nodeId"), m.str("name"), m.str("os"), m.str("arch"), m.str("version"), m.str("mac"),
                    p2pId = m.str("p2pId"), endpoint = m.str("endpoint"), routes = m.getAsJsonArray("routes").map { it.asString },
                    status = "online", lastHeartbeat = now)
                node.ip = nextAddress(network)
                node.peerId = "peer-" + node.nodeId
                network.nodes[node.nodeId] = node
            }
        }
        for (v in data.getAsJsonArray("versions").map { it.asJsonObject }) {
            versions += Version(v.str("os"), v["versionCode"].asLong, v.str("versionName"), v.str("update"), v.str("url"))
        }
    }

    fun start(): NetlinkServer {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } catch (e: Exception) {
                    e.printStackTrace()
                    reply(exchange, 500, """{"code":500,"message":"${e.javaClass.simpleName}"}""")
                } finally {
                    exchange.close()
                }
            }
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun network(identifier: String) = networks.first { it.identifier == identifier }

    fun node(nodeId: String) = networks.firstNotNullOfOrNull { it.nodes[nodeId] }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        val caller = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val api = "/api/v1/netlink"
        synchronized(this) {
            when {
                host == "ipify.netlink.example" && path == "/" -> reply(exchange, 200, exchange.remoteAddress.address.hostAddress, "text/plain")
                host == "ipify.netlink.example" && path == "/checkVersion" -> ok(exchange, checkVersion(body))
                host == "ipify.netlink.example" && path == "/getVersion" -> getVersion(exchange, query["os"].orEmpty())
                host != "api.netlink.example" -> reply(exchange, 404, """{"code":404,"message":"not found"}""")
                path == "$api/peer/get_networks_by_identifier" -> ok(exchange, networks.firstOrNull { it.identifier == body.str("identifier") }
                    ?.let { mapOf("uuid" to it.uuid, "name" to it.name) })
                path == "$api/peer/get_networks_by_uuid" -> ok(exchange, networks.firstOrNull { it.uuid == body.str("uuid") }
                    ?.let { mapOf("network" to mapOf("id" to it.id, "identifier" to it.identifier, "name" to it.name, "cidr" to it.cidr)) })
                path == "$api/peer/join_network" -> ok(exchange, join(body))
                path == "$api/peer/update_version" -> ok(exchange, node(body.str("node_id"))?.let { it.version = body.str("version"); touch(it); emptyMap<String, String>() })
                path == "$api/peer/login" -> ok(exchange, login(body))
                caller == null -> reply(exchange, 401, """{"code":401,"message":"unauthorized"}""")
                path.startsWith("$api/network/") && path.endsWith("/peers") -> ok(exchange, peers(path.split("/")[5], query))
                else -> ok(exchange, authorized(path.removePrefix("$api/peer/"), body, node(caller)!!))
            }
        }
    }

    private fun join(body: JsonObject): Any? {
        val network = networks.firstOrNull { it.uuid == body.str("uuid") } ?: return null
        val nodeId = body.str("nodeId").ifEmpty { return null }
        val node = network.nodes.getOrPut(nodeId) {
            Node(nodeId, "", "", "", "", "").also { it.ip = nextAddress(network); it.peerId = "peer-" + UUID.randomUUID() }
        }
        node.name = body.str("nodeName"); node.os = body.str("nodeOs"); node.arch = body.str("nodeArch")
        node.version = body.str("nodeVersion"); node.mac = body.str("nodeMac"); node.publicIp = body.str("publicIp")
        touch(node)
        return mapOf("networkId" to network.id, "ip" to node.ip)
    }

    private fun login(body: JsonObject): Any? {
        val node = node(body.str("node_id")) ?: return null
        node.name = body.str("name").ifEmpty { node.name }; node.arch = body.str("arch"); node.os = body.str("os")
        node.version = body.str("version"); node.mac = body.str("mac")
        node.status = "online"; node.lastHeartbeat = System.currentTimeMillis()
        touch(node)
        val token = UUID.randomUUID().toString()
        tokens[token] = node.nodeId
        return mapOf("peerId" to node.peerId, "token" to token)
    }

    private fun peers(networkId: String, query: Map<String, String>): Any? {
        val network = networks.firstOrNull { it.id == networkId } ?: return null
        val all = network.nodes.values.filter { query["sortEnum"] != "online" || isOnline(it) }.sortedBy { it.ip }
        val offset = query["offset"]?.toIntOrNull() ?: 0
        val limit = query["sort"]?.toIntOrNull() ?: 20
        return mapOf("offset" to offset, "total" to all.size, "members" to all.drop(offset).take(limit).map {
            mapOf("node_id" to it.nodeId, "p2p_id" to it.p2pId, "name" to it.name, "ip" to it.ip, "os" to it.os,
                "status" to if (isOnline(it)) "online" else "offline", "endpoint" to it.endpoint, "update_at" to time(it.updateAt))
        })
    }

    private fun authorized(call: String, body: JsonObject, caller: Node): Any? {
        val network = networks.first { caller.nodeId in it.nodes }
        when (call) {
            "update_node_login_info" -> { caller.publicIp = body.str("publicIp"); caller.mac = body.str("mac") }
            "heartbeat" -> { caller.lastHeartbeat = System.currentTimeMillis(); caller.status = "online" }
            "update_p2pid" -> caller.p2pId = body.str("p2pId")
            "update_member_endpoint" -> caller.endpoint = body.str("endpoint")
            "update_name" -> caller.name = body.str("name")
            "update_status" -> { caller.status = body.str("status"); caller.lastHeartbeat = System.currentTimeMillis() }
            "get_online_route_Members" -> return mapOf(
                "routeMembers" to network.nodes.values.filter { isOnline(it) }.flatMap { n -> n.routes.map { mapOf("p2p_id" to n.p2pId, "route_cidr" to it) } },
                "relays" to network.relays)
            else -> return null
        }
        touch(caller)
        return emptyMap<String, String>()
    }

    private fun checkVersion(body: JsonObject): Any {
        val current = body.str("curVersion").toLongOrNull() ?: 0L
        val newest = versions.filter { it.os == body.str("os") }.maxOfOrNull { it.versionCode } ?: 0L
        return mapOf("status" to if (newest > current) 3 else 1)
    }

    private fun getVersion(exchange: HttpExchange, os: String) {
        val records = versions.filter { it.os == os }.sortedByDescending { it.versionCode }
            .map { mapOf("versionName" to it.versionName, "update" to it.update, "url" to it.url, "downloadApkUrl" to it.url) }
        reply(exchange, 200, gson.toJson(mapOf("code" to 0, "message" to if (records.isEmpty()) "暂无版本" else "ok", "recourds" to records)))
    }

    private fun isOnline(node: Node) = node.status == "online" && System.currentTimeMillis() - node.lastHeartbeat < 60_000

    private fun touch(node: Node) {
        node.updateAt = System.currentTimeMillis()
    }

    private fun nextAddress(network: Network): String {
        val base = network.cidr.substringBefore('/').substringBeforeLast('.')
        val used = network.nodes.values.map { it.ip.substringBefore('/').substringAfterLast('.').toInt() }.toSet()
        return "$base.${(2..254).first { it !in used }}/${network.cidr.substringAfter('/')}"
    }

    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(millis))

    private fun ok(exchange: HttpExchange, data: Any?) =
        reply(exchange, 200, gson.toJson(mapOf("code" to if (data == null) 404 else 0, "message" to if (data == null) "not found" else "ok", "data" to data)))

    private fun reply(exchange: HttpExchange, status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
}
