/*
 * Application subclass exposing one AppContainer, built on first access to container.
 */
package com.lanletra.app.di

import android.app.Application

class LanletraApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
