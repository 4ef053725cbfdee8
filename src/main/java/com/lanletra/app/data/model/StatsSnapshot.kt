/*
 * Serializable snapshot stamped with its save time; status, res and pies default to null when
 * absent.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsSnapshot(
    val savedAtMs: Long,
    val status: ServerStatus? = null,
    val res: ResStats? = null,
    val pies: PieStats? = null,
)
