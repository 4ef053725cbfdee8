/*
 * Holds one node's state: its identity, remote address, pause flag, worker limits and queue
 * lengths keyed by string, and its workers.
 */
package com.lanletra.app.data.model

data class NodeInfo(
    val id: String,
    val name: String,
    val remoteAddress: String,
    val isPaused: Boolean,
    val workerLimits: Map<String, Int>,
    val queueLengths: Map<String, Int>,
    val workers: List<WorkerInfo>
)
