/*
 * Sends the same kind of POST as postCheckVersionData, with body and headers passed through as
 * given, but reads the reply as a GetNetByUuidResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

suspend inline fun postNetByUuidData(
    url : String,
    body : Map<String, Any?>,
    headers : Map<String, String>,
  ) : GetNetByUuidResEntity {
  return ApiClient.client.post<GetNetByUuidResEntity> {
    this.url.takeFrom(url)
    headers {
      headers.forEach {
        append(it.key, it.value)
      }
    }
    // The this. prefix sets the request builder's body rather than the body parameter.
    this.body = body
  }
}
