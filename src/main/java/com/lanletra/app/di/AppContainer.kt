/*
 * Holds one ServerStore created from the Application.
 */
package com.lanletra.app.di

import android.app.Application

import com.lanletra.app.data.api.TdarrClient
import com.lanletra.app.data.model.ServerProfile
import com.lanletra.app.data.store.ServerStore

class AppContainer(app: Application) {
    val serverStore = ServerStore(app)
    /**
     * Each call constructs a new TdarrClient for the profile; none is cached.
     */
    fun client(profile: ServerProfile) = TdarrClient(profile)
}
