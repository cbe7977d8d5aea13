/*
 * Fetches the public address as plain text on the IO dispatcher and trims surrounding whitespace;
 * any thrown failure becomes a failed Result.
 */
package com.zalroza.app.net

import io.ktor.client.request.get

/**
 * 查询本机公网地址，服务端以纯文本返回。
 */
suspend fun getPublicIp(): Result<String> = runCatching {
    ApiClient.runInNetworkScope {
        ApiClient.client.get<String>("https://ipify.netlink.example/").trim()
    }
}
