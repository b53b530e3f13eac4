/*
 * Passes the application Context to Conf when the process starts.
 */
package com.calnelix.conf

import android.app.Application

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Conf.init(this)
    }
}
