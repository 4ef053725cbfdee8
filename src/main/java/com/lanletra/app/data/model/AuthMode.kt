/*
 * Lists three authentication modes, encoded by constant name through kotlinx.serialization.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class AuthMode {
    NONE, API_KEY, USER_PASS,
}
