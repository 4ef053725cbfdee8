package com.lanletra.app.data.model

/** State of one worker and the file it is currently processing. */
data class WorkerInfo(
    val id: String,
    val workerType: String,
    val idle: Boolean,
    val status: String,
    val file: String,
    val fps: String,
    val eta: String,
    val percentage: Int,
    val startTime: Long,
    val lastPluginDetails: String,
    val jobId: String,
)
