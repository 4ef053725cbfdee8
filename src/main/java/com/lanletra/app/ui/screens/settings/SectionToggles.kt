/*
 * Renders two switch rows for global settings. Each flip launches a coroutine on the caller's
 * scope that writes the new value to the repo under a string key. Any thrown error is turned into
 * text in the shared error state.
 */
package com.lanletra.app.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanletra.app.data.model.GlobalSettings
import com.lanletra.app.data.repo.LanletraRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Section card content with the global toggles. Each change is written through [repo];
 * a failure is described into [errorState].
 */
@Composable
internal fun ColumnScope.SectionToggles(
    settings: GlobalSettings,
    scope: CoroutineScope,
    repo: LanletraRepo?,
    errorState: MutableState<String?>,
) {
    ToggleRow("Pause all nodes", settings.pauseAllNodes) { v ->
        scope.launch {
            // When repo is null the write is skipped without any report. runCatching keeps the
            // exception from escaping the launched coroutine, so a failure shows only through
            // errorState.
            runCatching { repo?.setGlobalSetting("pauseAllNodes", v) }
                .onFailure { errorState.value = LanletraRepo.describeError(it) }
        }
    }
    ToggleRow("Ignore schedules", settings.ignoreSchedules) { v ->
        scope.launch {
            // Same pattern as above, under the ignoreSchedules key.
            runCatching { repo?.setGlobalSetting("ignoreSchedules", v) }
                .onFailure { errorState.value = LanletraRepo.describeError(it) }
        }
    }
}
