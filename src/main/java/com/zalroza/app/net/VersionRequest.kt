/*
 * Fetches a GetVersionResEntity by GET on the URL as given, sending every map entry as a query
 * parameter.
 */
package com.zalroza.app.net

import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter

private suspend fun getVersion(
    url: String,
    params: Map<String, Any>,
    auth: String?
): GetVersionResEntity = ApiClient.client.get(url) {
    params.forEach { parameter(it.key, it.value) }
    // The Bearer header is added only when auth is non-null.
    auth?.let { headers { append("Authorization", "Bearer $it") } }
}
