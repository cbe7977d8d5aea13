/*
 * Posts body to url through the shared ApiClient with every headers entry appended, and reads the
 * reply as SimpleNetworkResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

suspend fun postNetworkInfo(url: String, body: Map<*, *>, headers: Map<String,String>): SimpleNetworkResEntity {
    return ApiClient.client.post<SimpleNetworkResEntity>(url) {
        headers {
            headers.forEach {
                append(it.key, it.value)
            }
        }
        this.body = body
    }
}
