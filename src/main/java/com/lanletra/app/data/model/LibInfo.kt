/*
 * Immutable library record joining folder, container and flow settings with a size difference and
 * transcode and health-check counts.
 */
package com.lanletra.app.data.model

data class LibInfo(
    val id: String,
    val name: String,
    val folder: String,
    val container: String,
    val folderWatching: Boolean,
    val flowId: String,
    val processLibrary: Boolean,
    val sizeDiff: Double,
    val totalTranscodeCount: Int,
    val totalHealthCheckCount: Int,
)
