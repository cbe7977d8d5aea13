/*
 * Sends a POST with the given body and headers through the shared ApiClient client, and returns
 * the reply as an OnlineRouteMembersResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post

private suspend fun postOnlineRouteMembers(
    url: String,
    body: Map<String, Any>,
    headers: Map<String, String>
): OnlineRouteMembers.OnlineRouteMembersResEntity = ApiClient.client.post(url) {
    headers {
        // Each entry is appended, so a header name the client already sets gets an extra value
        // rather than being replaced.
        headers.forEach { (key, value) -> append(key, value) }
    }
    this.body = body
}
