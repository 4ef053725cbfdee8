/*
 * Immutable snapshot of four global boolean switches, compared by value as a data class.
 */
package com.lanletra.app.data.model

data class GlobalSettings(
    val pauseAllNodes: Boolean,
    val ignoreSchedules: Boolean,
    val autoAcceptTranscodes: Boolean,
    val prioritiseHealthChecks: Boolean,
)
