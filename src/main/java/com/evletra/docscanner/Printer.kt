/*
 * Sends an existing PDF file to the Android print service through a document adapter that copies
 * the file's bytes, unchanged, to the printer's descriptor. print looks up the PrintManager, picks
 * a job name and returns false if the service is missing or starting the job throws. Once the job
 * starts, the print framework drives onLayout and then onWrite. The adapter does no rendering of
 * its own and reports the page count as unknown.
 */
package com.evletra.docscanner

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager

import java.io.File
import java.io.FileOutputStream

object Printer {

    fun print(context: Context, file: File, jobName: String): Boolean {
        val pm = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return false
        // A blank job name falls back to "SnapDoc", which also becomes the base of the document
        // name reported in onLayout.
        val name = if (jobName.isBlank()) "SnapDoc" else jobName
        return runCatching {
            // A4 colour is only the starting set of attributes handed to the print dialog.
            pm.print(name, PdfAdapter(file, name),
                PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build())
            true
        }.getOrDefault(false)
    }

    private class PdfAdapter(private val file: File, private val name: String) : PrintDocumentAdapter() {
        override fun onLayout(previous: PrintAttributes?, new: PrintAttributes?,
                              cancellationSignal: CancellationSignal?,
                              callback: PrintDocumentAdapter.LayoutResultCallback, extras: Bundle?) {
            // A cancelled layout must report onLayoutCancelled and stop without finishing the
            // layout.
            if (cancellationSignal?.isCanceled == true) { callback.onLayoutCancelled(); return }
            val info = PrintDocumentInfo.Builder("$name.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build()
            // Passing true marks the layout as changed, so the framework goes on to request
            // content through onWrite.
            callback.onLayoutFinished(info, true)
        }

        override fun onWrite(pages: Array<PageRange>?, destination: ParcelFileDescriptor,
                             cancellationSignal: CancellationSignal?,
                             callback: PrintDocumentAdapter.WriteResultCallback) {
            // Any exception from opening, reading or writing is turned into onWriteFailed with its
            // message.
            runCatching {
                file.inputStream().use { input ->
                    FileOutputStream(destination.fileDescriptor).use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            // The return leaves onWrite after reporting cancellation, and the use
                            // blocks still close both streams, so onWriteFinished is never
                            // reached.
                            if (cancellationSignal?.isCanceled == true) { callback.onWriteCancelled(); return }
                            val n = input.read(buf)
                            // read returns -1 at end of file, which ends the copy.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }
                }
                // The file is sent whole, so it is reported as all pages whatever ranges were
                // requested.
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }.onFailure { callback.onWriteFailed(it.message) }
        }
    }
}
