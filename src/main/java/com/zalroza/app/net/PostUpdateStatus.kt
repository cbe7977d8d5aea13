/*
 * Sends the same kind of POST as postUpdateName, but reads the response as UpdateStatusReqEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

internal suspend fun postUpdateStatus(url: String,body: Map<*, *>, headers: Map<String, String>):UpdateStatus.UpdateStatusReqEntity {
    return ApiClient.client.post<UpdateStatus.UpdateStatusReqEntity> {
        // takeFrom replaces the builder's URL with the parsed string.
        this.url.takeFrom(url)
        this.headers {
            headers.forEach {
                append(it.key, it.value)
            }
        }
        this.body = body
    }
}
