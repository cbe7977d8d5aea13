/*
 * Wraps a fixed header map as a function that appends each entry to a given HeadersBuilder.
 */
package com.zalroza.app.net

import io.ktor.http.HeadersBuilder

class OnlineRouteMembersHeaders(private val headers: Map<String, String>) : (HeadersBuilder) -> Unit {
    override fun invoke(builder: HeadersBuilder) {
        headers.forEach { (k, v) ->
            builder.append(k, v)
        }
    }
}
