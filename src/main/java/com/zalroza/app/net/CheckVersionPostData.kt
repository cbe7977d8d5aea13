/*
 * Posts the body map with the given headers through the shared ApiClient and reads the reply as a
 * CheckVersionResEntity.
 */
package com.zalroza.app.net

import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.http.takeFrom

suspend inline fun postCheckVersionData(
    url : String,
    body : Map<String, Any?>,
    headers : Map<String, String>,
  ) : CheckVersionResEntity {
  return ApiClient.client.post<CheckVersionResEntity> {
    // The this. prefix is needed because the url parameter shadows the builder's url property.
    this.url.takeFrom(url)
    headers {
      headers.forEach {
        append(it.key, it.value)
      }
    }
    this.body = body
  }
}
