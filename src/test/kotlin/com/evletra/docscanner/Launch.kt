package com.evletra.docscanner

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Starts SnapDoc in its host, Robolectric: `mvn -q test -Dtest=Launch`. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test fun start() {
        // Page builds and sets up MainActivity, so this runs its whole start-up.
        val page = Page()
        val app = RuntimeEnvironment.getApplication().javaClass.simpleName
        println("$app started MainActivity: ${page.web.lastLoadedUrl}, version ${page.bridge.appVersion()}")
    }
}
