/*
 * Application subclass that installs CrashLog as the process starts.
 */
package com.evletra.docscanner

import android.app.Application

class ShellApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
    }
}
