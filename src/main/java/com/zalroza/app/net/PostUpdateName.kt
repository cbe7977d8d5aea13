/*
 * Posts the map body to the given URL via the shared ApiClient.client, returning the response as
 * UpdateNameResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

internal suspend fun postUpdateName(
    url: String,
    body: Map<*, *>,
    headers: Map<String, String>
): UpdateName.UpdateNameResEntity {
    return ApiClient.client.post<UpdateName.UpdateNameResEntity> {
        this.url.takeFrom(url)
        this.headers {
            headers.forEach {
                // append adds to, rather than replaces, same-named headers.
                append(it.key, it.value)
            }
        }
        this.body = body
    }
}
