/*
 * Posts body to url with the given headers added, returning the response read as
 * PeerLogin.PeerLoginResEntity, the type chosen by the return type.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

suspend fun loginPeerPostResult(
    url: String,
    body: Map<*, *>,
    headers: Map<String, String>
): PeerLogin.PeerLoginResEntity {
    return ApiClient.client.post(url) {
        headers(LoginPeerResultHeaders(headers))
        this.body = body
    }
}
