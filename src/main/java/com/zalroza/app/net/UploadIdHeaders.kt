/*
 * Wraps a header map as a function that appends each entry to a given HeadersBuilder.
 */
package com.zalroza.app.net

import io.ktor.http.HeadersBuilder

class UploadIdHeaders(
    private val headers: Map<String, String>
) : (HeadersBuilder) -> Unit {

    override fun invoke(thisHeaders: HeadersBuilder) {
        headers.forEach {
            thisHeaders.append(it.key, it.value)
        }
    }
}
