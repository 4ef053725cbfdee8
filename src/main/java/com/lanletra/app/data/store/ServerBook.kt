package com.lanletra.app.data.store

import com.lanletra.app.data.model.ServerProfile

/**
 * activeId may name no profile; active is null only when profiles is empty.
 */
data class ServerBook(
    val profiles: List<ServerProfile> = emptyList(),
    val activeId: String? = null,
) {
    /** Profile matching [activeId], or the first profile if none matches. */
    val active: ServerProfile?
        get() = profiles.firstOrNull { it.id == activeId } ?: profiles.firstOrNull()
}
