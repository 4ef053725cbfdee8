/*
 * Serializable record of a server's version, build date, OS, engine and uptime seconds.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerStatus(
    val version: String,
    val buildDate: String,
    val os: String,
    val serverEngine: String,
    val uptimeSeconds: Long,
)
