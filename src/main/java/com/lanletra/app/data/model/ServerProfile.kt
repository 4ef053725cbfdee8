package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

/**
 * One saved server. Stored as JSON by ServerStore, so property names are the stored keys.
 * [token] is what LanletraRepo.login() returned for USER_PASS.
 */
@Serializable
data class ServerProfile(
    val id: String,
    val label: String,
    val baseUrl: String,
    val authMode: AuthMode = AuthMode.NONE,
    val apiKey: String = "",
    val token: String = "",
    val username: String = "",
    val password: String = "",
)
