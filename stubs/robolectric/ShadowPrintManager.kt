// Stand-in for the phone's print spooler: print() runs the adapter as the spooler
// would (layout, then a write of all pages) into print/<name>.pdf in the cache dir.
package com.evletra.docscanner.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val out = File(RuntimeEnvironment.getApplication().cacheDir, "print/$name.pdf")
        out.parentFile!!.mkdirs()
        adapter.onStart()
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.parseMode("w")).use {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        adapter.onFinish()
        return null
    }
}
