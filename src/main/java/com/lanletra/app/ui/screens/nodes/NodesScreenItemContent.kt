package com.lanletra.app.ui.screens.nodes

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanletra.app.ui.common.ErrorBanner
import com.lanletra.app.ui.common.PollState
import com.lanletra.app.ui.common.ReconnectChip

internal class NodesScreenItemContent(
    private val poll: PollState,
    private val errorState: MutableState<String?>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        with(item) {
            sourceInformation(composer, "C67@2894L15:NodesScreen.kt#m7ucm1")
            // Runs the body unless the changed bits mark nothing changed and the composer can
            // skip; then it jumps to the group end.
            if ((changed and 0x11).let { it != 16 || !composer.skipping }) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        -943894727,
                        changed,
                        -1,
                        "com.lanletra.app.ui.screens.nodes.NodesScreen.<anonymous>.<anonymous>.<anonymous> (NodesScreen.kt:66)"
                    )
                }
                val error = errorState.value
                // The replace group wraps the optional banner, so showing or hiding it does not
                // shift the groups after it.
                composer.startReplaceGroup(-678047556)
                sourceInformation(composer, "*66@2837L15")
                if (error != null) {
                    ErrorBanner(error, null, null, composer, 0, 6)
                }
                composer.endReplaceGroup()
                // The chip is independent of the error, so both can show together.
                if (poll.reconnecting) {
                    ReconnectChip(null, composer, 0, 1)
                }
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
        }
    }
}
