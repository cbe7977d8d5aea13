/*
 * Posts a map body with the caller's headers to the given URL through ApiClient.client, returning
 * the response as UpdateP2PIdResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

internal suspend fun postUploadId(url: String,body: Map<*, *>, headers: Map<String, String>):UpdateP2PId.UpdateP2PIdResEntity {
    return ApiClient.client.post<UpdateP2PId.UpdateP2PIdResEntity> {
        this.url.takeFrom(url)
        // An empty headers map adds nothing.
        this.headers {
            headers.forEach {
                append(it.key, it.value)
            }
        }
        this.body = body
    }
}
