/*
 * An error callback that stores each message in errorState, replacing any earlier one.
 */
package com.lanletra.app.ui.screens.nodes

import androidx.compose.runtime.MutableState

internal class NodesScreenErrorSink(
    private val errorState: MutableState<String?>
) : Function1<String, Unit> {
    override fun invoke(e: String) {
        errorState.value = e
    }
}
