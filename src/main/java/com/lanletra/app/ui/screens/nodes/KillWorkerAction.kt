/*
 * Asks the repository to kill one worker on a node and turns any failure into a message for
 * onError.
 */
package com.lanletra.app.ui.screens.nodes

import com.lanletra.app.data.model.NodeInfo
import com.lanletra.app.data.model.WorkerInfo
import com.lanletra.app.data.repo.LanletraRepo

internal suspend fun killWorkerAction(
    repo: LanletraRepo,
    node: NodeInfo,
    worker: WorkerInfo,
    onError: (String) -> Unit
) {
    runCatching { repo.killWorker(node.id, worker.id) }.onFailure { onError(LanletraRepo.describeError(it)) }
}
