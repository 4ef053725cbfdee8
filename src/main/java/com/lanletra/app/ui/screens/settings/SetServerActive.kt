/*
 * Marks a profile active by passing its id to the container's server store; it is a suspend
 * function, so callers run it from a coroutine.
 */
package com.lanletra.app.ui.screens.settings

import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.di.AppContainer

/**
 * Make [profile] the active server.
 */
internal suspend fun setServerActive(container: AppContainer, profile: ServerProfile) {
    container.serverStore.setActive(profile.id)
}
