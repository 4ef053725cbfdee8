/*
 * Serializable snapshot of library totals plus bucketed breakdowns by transcode status,
 * health-check status and video codec.
 */
package com.lanletra.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PieStats(
    val totalFiles: Int,
    val totalTranscodeCount: Int,
    val totalHealthCheckCount: Int,
    val sizeDiffGB: Double,
    val transcodeStatus: List<PieStatBucket>,
    val healthCheckStatus: List<PieStatBucket>,
    val videoCodecs: List<PieStatBucket>
)
