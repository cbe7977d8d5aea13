package com.zalroza.app.net

import com.zalroza.app.helper.Logger
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import java.util.concurrent.CancellationException

/**
 * 网络请求API工具类，封装HTTP请求的常用操作
 */
object RequestApi {
    const val TAG = "RequestApi"

    const val BASE_URL = "https://api.vendor.example"
    const val BASE_CHECK_URL = "https://update.vendor.example/checkVersion"
    const val BASE_UPDATE_URL = "https://update.vendor.example/getVersion"

    /**
     * 发起GET请求并反序列化响应
     * @param url 请求URL
     * @return 反序列化后的对象
     */
    suspend inline fun <reified T> getData(url: String): T =
        ApiClient.runInNetworkScope {
            ApiClient.client.get<T>(url)
        }

    /**
     * 发起GET请求并反序列化响应
     * @param url 请求URL
     * @param path 请求路径
     * @return 反序列化后的对象
     */
    suspend inline fun <reified T> getData(url: String, path: String): T =
        ApiClient.runInNetworkScope {
            ApiClient.client.get<T>(String.format(url, path))
        }

    /**
     * 发起GET请求并反序列化响应
     * @param url 请求URL
     * @param path 请求路径
     * @param params 参数映射
     * @param auth Bearer令牌，为空时不添加Authorization头
     * @return 反序列化后的对象
     */
    suspend inline fun <reified T> getData(
        url: String,
        path: String,
        params: Map<String, String>,
        auth: String? = null,
    ): T {
        Logger.d(TAG, "GET请求", "api")
        return ApiClient.runInNetworkScope {
            ApiClient.client.get<T>(String.format(url, path)) {
                params.forEach { (key, value) ->
                    parameter(key, value)
                }
                // Only null skips the header; an empty token still sends "Bearer ".
                if (auth != null) {
                    headers {
                        append("Authorization", "Bearer $auth")
                    }
                }
            }
        }
    }

    /**
     * 发起GET请求并反序列化响应
     * @param url 请求URL
     * @param params 参数映射
     * @param auth Bearer令牌，为空时不添加Authorization头
     * @return 反序列化后的对象
     */
    suspend inline fun <reified T> getData(
        url: String,
        params: Map<String, String>,
        auth: String? = null,
    ): T =
        ApiClient.runInNetworkScope {
            ApiClient.client.get<T>(url) {
                params.forEach { (key, value) ->
                    parameter(key, value)
                }
                if (auth != null) {
                    headers {
                        append("Authorization", "Bearer $auth")
                    }
                }
            }
        }

    /**
     * 发起POST请求并反序列化响应
     * @param url 请求URL
     * @param headers 请求头映射
     * @param body 请求体
     * @return 反序列化后的对象
     */
    suspend inline fun <reified T> postData(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: Map<String, String>,
    ): T =
        ApiClient.runInNetworkScope {
            ApiClient.client.post<T>(url) {
                headers {
                    // Inside this block, headers is the parameter map, which shadows the builder's
                    // property of the same name.
                    headers.forEach { (key, value) ->
                        append(key, value)
                    }
                }
                // The this. is needed because the body parameter shadows the builder's body
                // property; without it the line would not compile.
                this.body = body
            }
        }

    /**
     * 发起安全的GET请求，返回NetworkResult类型
     * @param url 请求URL
     * @return NetworkResult封装的结果
     */
    suspend inline fun <reified T> safeGetData(url: String): NetworkResult<T> =
        try {
            val data = getData<T>(url)
            NetworkResult.Success(data)
        } catch (e: CancellationException) {
            // This branch must stay above the Exception branch, which would otherwise catch it too
            // since it is a subclass. It is rethrown, so the cancelled coroutine stops.
            Logger.w(TAG, "网络请求被取消", "api", e)
            throw e
        } catch (e: Exception) {
            // Only Exception is caught, so Error subclasses still propagate to the caller.
            Logger.e(TAG, "网络请求失败", "api", e)
            NetworkResult.Error(e, "网络请求失败: ${e.message}")
        }

    /**
     * 发起安全的POST请求，返回NetworkResult类型
     * @param url 请求URL
     * @param headers 请求头映射
     * @param body 请求体
     * @return NetworkResult封装的结果
     */
    suspend inline fun <reified T> safePostData(
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: Map<String, String>,
    ): NetworkResult<T> =
        try {
            val data = postData<T>(url, headers, body)
            NetworkResult.Success(data)
        } catch (e: CancellationException) {
            Logger.w(TAG, "网络请求被取消", "api", e)
            throw e
        } catch (e: Exception) {
            Logger.e(TAG, "网络请求失败", "api", e)
            NetworkResult.Error(e, "网络请求失败: ${e.message}")
        }
}
