/*
 * Serializable request and response models for a node-info update; the request sends peer_id,
 * publicIp and mac strings.
 */
package com.zalroza.app.net

import kotlinx.serialization.Serializable

object UpdateNodeInfo {

    @Serializable
    data class UpdateNodeInfoResEntity(
        var data: UpdateNodeInfoDataEntity? = null
    ) : BaseResEntity()

    /**
     * Its only field is Unit, so the payload holds no usable values.
     */
    @Serializable
    data class UpdateNodeInfoDataEntity(
        val dummy: Unit = Unit
    )

    @Serializable
    data class UpdateNodeInfoReqEntity(
        var peer_id: String = "",
        var publicIp: String = "",
        var mac: String = ""
    ) : BaseReqEntity()
}
