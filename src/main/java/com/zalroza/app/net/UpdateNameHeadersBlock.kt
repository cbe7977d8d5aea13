package com.zalroza.app.net

import io.ktor.http.HeadersBuilder

/**
 * Usable wherever a headers lambda is expected; it appends every map entry in iteration order.
 */
class UpdateNameHeadersBlock(
    private val headers: Map<String, String>
) : ((HeadersBuilder) -> Unit) {
    override fun invoke(builder: HeadersBuilder) {
        headers.forEach {
            builder.append(it.key, it.value)
        }
    }
}
