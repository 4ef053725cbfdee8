package com.lanletra.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.lanletra.app.data.api.LanletraApiException
import com.lanletra.app.data.repo.LanletraRepo

/** Tracks poll failures so transient network drops show "reconnecting" instead of an error. */
class PollState {
    var reconnecting by mutableStateOf(false)
        private set
    var consecutiveFailures = 0
        private set

    /**
     * True from the third failure in a row until success() or reset(); the counter is a plain
     * field, not Compose state.
     */
    val backedOff: Boolean get() = consecutiveFailures >= BACKOFF_AFTER

    fun success() {
        reconnecting = false
        consecutiveFailures = 0
    }

    /** Returns an error message, or null when the failure is treated as "reconnecting". */
    fun failure(t: Throwable, hasData: Boolean): String? {
        consecutiveFailures++
        val transient = t is LanletraApiException &&
            t.kind == LanletraApiException.Kind.NETWORK && hasData
        // Only a network error with data already on screen counts as transient; anything else
        // returns a message.
        reconnecting = transient
        return if (transient) null else LanletraRepo.describeError(t)
    }

    fun reset() {
        reconnecting = false
        consecutiveFailures = 0
    }

    companion object {
        const val BACKOFF_AFTER = 3
        const val BACKOFF_MS = 60_000L
    }
}
