package com.lanletra.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.lanletra.app.ui.LocalRepo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Lifecycle-aware polling for foreground screens. Polls on a cadence only while
 * the screen is RESUMED (via [repeatOnLifecycle]), and stretches the interval to
 * at least one minute while the optional [PollState] reports that it has backed off.
 */

/** Create a fresh per-screen [PollState]. */
@Composable
fun rememberPollState(): PollState = remember { PollState() }

/**
 * Run [action] immediately, then again every [intervalMs] while the screen is
 * RESUMED. A non-positive [intervalMs] runs [action] only once. While [poll]
 * reports [PollState.backedOff], waits at least 60 seconds between runs.
 * Restarts (and reruns [action]) whenever [intervalMs], [keys] or [LocalRepo] change.
 */
@Composable
fun pollLoop(
    intervalMs: Long,
    keys: List<Any?>,
    poll: PollState? = null,
    action: suspend () -> Unit,
) {
    val owner = LocalLifecycleOwner.current
    LaunchedEffect(intervalMs, keys, LocalRepo.current) {
        // Leaving RESUMED cancels this block, and each return to RESUMED starts it again, so
        // action reruns at once after every resume.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            poll?.reset()
            while (isActive) {
                action()
                // A non-positive interval stops after one run, but a later resume still runs
                // action again.
                if (intervalMs <= 0) break
                val idle = poll?.backedOff ?: false
                // While backed off, 5_000 becomes 60_000, but 120_000 stays 120_000.
                delay(if (idle) intervalMs.coerceAtLeast(PollState.BACKOFF_MS) else intervalMs)
            }
        }
    }
}
