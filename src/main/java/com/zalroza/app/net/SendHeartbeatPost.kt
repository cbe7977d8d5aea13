package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

suspend fun sendHeartbeatPost(
    path: String,
    body: Map<String, Any?>,
    headersMap: Map<String, String>
) = ApiClient.client.post<Heartbeat.HeartbeatResEntity>(path) {
    headers {
        headersMap.forEach {
            append(it.key, it.value)
        }
    }
    this.body = body
}
