/*
 * At process start, initializes Store, then ImageLoader, passing this Application.
 */
package com.dorroren.player

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        ImageLoader.init(this)
    }
}
