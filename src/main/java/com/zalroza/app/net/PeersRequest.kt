/*
 * Fetches peers with a GET whose URL is a format template filled in with the path, plus query
 * parameters and an optional bearer token.
 */
package com.zalroza.app.net

import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter

private suspend fun getPeers(
    url: String,
    path: String,
    params: Map<String, Any>,
    auth: String?
): GetNetworkPeersResEntity = ApiClient.client.get(String.format(url, path)) {
    // Each map entry becomes one query parameter, with its value passed as given.
    params.forEach { parameter(it.key, it.value) }
    // A null auth sends no Authorization header.
    auth?.let { headers { append("Authorization", "Bearer $it") } }
}
