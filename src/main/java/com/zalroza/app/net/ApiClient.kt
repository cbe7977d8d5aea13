/*
 * Holds one shared Ktor HttpClient on the Android engine with Gson-based JSON handling;
 * runInNetworkScope runs a suspending block on the IO dispatcher and returns its result.
 */
package com.zalroza.app.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.features.json.GsonSerializer
import io.ktor.client.features.json.JsonFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 网络客户端：Gson 读写所有实体，Map 请求体按 JSON 发送（请求需带 JSON Content-Type）。
 */
object ApiClient {
    val client: HttpClient = HttpClient(Android) {
        install(JsonFeature) {
            serializer = GsonSerializer()
        }
    }

    suspend fun <T> runInNetworkScope(block: suspend CoroutineScope.() -> T): T =
        withContext(Dispatchers.IO, block)
}
