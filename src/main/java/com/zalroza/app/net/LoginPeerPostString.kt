/*
 * Posts body to url with the given headers added, returning the raw response as a String.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

suspend fun loginPeerPostString(
    url: String,
    body: Map<*, *>,
    headers: Map<String, String>
): String {
    return ApiClient.client.post(url) {
        headers(LoginPeerStringHeaders(headers))
        this.body = body
    }
}
