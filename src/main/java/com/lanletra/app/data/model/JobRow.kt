/*
 * Immutable job row whose start and end times are Long values and whose start and end sizes are
 * Doubles.
 */
package com.lanletra.app.data.model

data class JobRow(
    val id: String,
    val file: String,
    val type: String,
    val nodeNames: String,
    val workerGenus: String,
    val startMs: Long,
    val endMs: Long,
    val status: String,
    val fileSizeStartGB: Double,
    val fileSizeEndGB: Double,
)
