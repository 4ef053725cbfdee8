/*
 * An exception that pairs its message with one of four failure categories.
 */
package com.lanletra.app.data.api

class LanletraApiException(val kind: Kind, message: String) : Exception(message) {
    enum class Kind { AUTH, NETWORK, SERVER, LEGACY }
}
