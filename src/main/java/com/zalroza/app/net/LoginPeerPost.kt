package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

/**
 * The response is parsed as UpdateNodeInfoResEntity, and every entry in headersMap is appended as
 * a request header.
 */
suspend fun loginPeerPost(path: String, body: Map<String, Any?>, headersMap: Map<String, String>) =
    ApiClient.client.post<UpdateNodeInfo.UpdateNodeInfoResEntity>(path) {
        headers {
            headersMap.forEach {
                append(it.key, it.value)
          }
        }
        this.body = body
    }
