package com.zalroza.app.ui.entity

/** 节点详情的展示数据 */
data class DetailEntity(
    val name: String = "",
    val ip: String = "",
    val os: String = "",
    val status: String = "",
    val type: String = "",
    val ping: String = "",
    val endpoint: String = "",
    val updateAt: String = "",
)
