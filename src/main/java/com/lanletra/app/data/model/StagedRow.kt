/*
 * Unserialized record tying a file and worker type to a job, start milliseconds and status.
 */
package com.lanletra.app.data.model

data class StagedRow(
    val id: String,
    val file: String,
    val workerType: String,
    val startMs: Long,
    val jobId: String,
    val status: String,
)
