/*
 * Success carries the data; Error is a NetworkResult<Nothing>, and because T is declared out, it
 * fits any result type.
 */
package com.zalroza.app.net

sealed class NetworkResult<out T> {
    data class Success<T>(val data: T) : NetworkResult<T>()
    data class Error(val exception: Exception, val message: String) : NetworkResult<Nothing>()
}
