/*
 * Serializable resource-usage snapshot; memory fields are in GB, heap in MB.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ResStats(
    val cpuPerc: Double,
    val memUsedGB: Double,
    val memTotalGB: Double,
    val heapUsedMB: Double
)
