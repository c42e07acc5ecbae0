package com.evletra.docscanner

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

/** Keeps the stack trace of an uncaught exception and offers it on the next start. */
object CrashLog {
    private fun report(context: Context) = File(context.filesDir, "crash.txt")

    fun install(context: Context) {
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            runCatching { report(app).writeText(Log.getStackTraceString(e)) }
            previous?.uncaughtException(thread, e)
        }
    }

    /** Asks whether to send the last crash report, if there is one; either answer deletes it. */
    fun offer(activity: Activity) {
        val file = report(activity)
        if (!file.exists()) return
        val text = file.readText()
        AlertDialog.Builder(activity)
            .setTitle(R.string.crash_title)
            .setMessage(R.string.crash_body)
            .setPositiveButton(R.string.crash_send) { _, _ ->
                file.delete()
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                activity.startActivity(Intent.createChooser(send, activity.getString(R.string.crash_title)))
            }
            .setNegativeButton(R.string.crash_dismiss) { _, _ -> file.delete() }
            .show()
    }
}
