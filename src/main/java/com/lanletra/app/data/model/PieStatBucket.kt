/*
 * Pairs a name with an integer value, which kotlinx.serialization can encode and decode.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PieStatBucket(
    val name: String,
    val value: Int,
)
