/*
 * Builds a GET from a format template, adds each query parameter and an optional bearer token, and
 * reads the reply as a GetNetworkPeersResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.takeFrom

suspend inline fun getAllPeersData(
    url: String,
    path: String,
    params: Map<String, Any>,
    authToken: String? = null,
): GetNetworkPeersResEntity {
    return ApiClient.client.get<GetNetworkPeersResEntity> {
        // url is a format string that path fills in, so "%s/peers" with "api" gives "api/peers".
        this.url.takeFrom(String.format(url, path))
        params.forEach { (k, v) ->
            parameter(k, v)
        }
        // When authToken is null, no Authorization header is sent.
        authToken?.let { token ->
            headers {
                append(HttpHeaders.Authorization, "Bearer $token")
            }
        }
    }
}
