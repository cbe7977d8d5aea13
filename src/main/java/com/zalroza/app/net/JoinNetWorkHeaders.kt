/*
 * Appends each entry of the given map to a Ktor request's headers; append adds alongside any
 * existing same-named header.
 */
package com.zalroza.app.net

import io.ktor.http.HeadersBuilder

class JoinNetWorkHeaders(val headers: Map<String, String>) : Function1<HeadersBuilder, Unit> {
    override fun invoke(headers: HeadersBuilder) {
        for (key in this.headers.keys) {
            headers.append(key, this.headers[key]!!)
        }
    }
}
