package com.lanletra.app.ui

/** Polling interval, server id and error callback for a polling screen. */
data class ServerCtx(
    val refreshMs: Long = 15_000,
    val serverId: String = "",
    val onError: (String) -> Unit = {},
)
