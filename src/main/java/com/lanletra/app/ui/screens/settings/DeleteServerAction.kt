/*
 * Removes a profile from the container's server store by its id, and must be called from a
 * coroutine.
 */
package com.lanletra.app.ui.screens.settings

import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.di.AppContainer

internal suspend fun deleteServerAction(container: AppContainer, profile: ServerProfile) {
    container.serverStore.remove(profile.id)
}
