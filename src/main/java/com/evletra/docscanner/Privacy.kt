package com.evletra.docscanner

import android.content.Context
import android.content.SharedPreferences

/** Privacy settings. One toggle for now: secure mode. */
object Privacy {
    private const val PREFS = "snapdoc.privacy"
    /**
     * A missing key reads as true, so secure mode stays on until false is stored.
     */
    private const val KEY_SECURE = "secure"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Secure mode defaults to ON. */
    fun isSecure(context: Context): Boolean = prefs(context).getBoolean(KEY_SECURE, true)

    fun setSecure(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_SECURE, on).apply()
    }
}
