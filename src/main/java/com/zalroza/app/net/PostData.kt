/*
 * Posts a map body with optional headers through the shared ApiClient client and returns the reply
 * as an update-endpoint response entity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

suspend inline fun postData(
    url: String,
    body: Map<String, Any?>,
    headers: Map<String, String?> = mapOf()
): UpdateEndpoint.UpdateEndpointResEntity {
    // The declared return type is inferred as post's type argument, so the response is read as
    // that entity.
    return ApiClient.client.post {
        this.url.takeFrom(url)
        headers {
            // headers without a value are left out
            headers.forEach { (key, value) ->
                if (value != null) append(key, value)
            }
        }
        this.body = body
    }
}
