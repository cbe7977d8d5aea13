/*
 * Fetches online peers by GET through the shared ApiClient, sending each params entry as a query
 * parameter.
 */
package com.zalroza.app.net

import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter

// 查询在线节点
suspend fun getOnline(url: String, path: String, params: Map<String,Any>, authorization: String?): GetNetworkPeersResEntity {
    // path is substituted into url by String.format.
    return ApiClient.client.get<GetNetworkPeersResEntity>(url.format(path)) {
        params.forEach {
            parameter(it.key, it.value)
        }

        // A null authorization sends no Authorization header.
        authorization?.let {
            headers {
                append("Authorization", "Bearer $it")
            }
        }
    }
}
