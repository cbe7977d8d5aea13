/*
 * Shared string keys, each equal to its own name in lowercase, for tile state, configuration,
 * service start and close, and API results.
 */
package com.zalroza.app

object Constant {
    const val TILE_UPDATE_STATE = "tile_update_state"
    const val GO_CONFIG = "go_config"
    const val SERVICE_START = "service_start"
    const val SERVICE_START_NOTIFY = "service_start_notify"
    const val SERVICE_CLOSE = "service_close"
    const val SERVICE_CLOSE_NOTIFY = "service_close_notify"
    const val SERVICE_ONLY_START = "service_only_start"
    const val API_SUCCESS = "api_success"
    const val API_FAIL = "api_fail"
}
