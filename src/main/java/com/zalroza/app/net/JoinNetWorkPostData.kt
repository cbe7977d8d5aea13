/*
 * Posts body to url with the given headers added, returning the response read as JoinNetResEntity,
 * the type chosen by the function's return type.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

suspend fun joinNetWorkPostData(
    url: String,
    body: Map<*, *>,
    headers: Map<String, String>
): JoinNetResEntity {
    return ApiClient.client.post(url) {
        headers(JoinNetWorkHeaders(headers))
        this.body = body
    }
}
