/*
 * Checks the start guard through its stored flag and the glass preference. The test waits on the
 * main looper until the first start has settled. It then calls onCreate again to act as a relaunch
 * that still finds the flag cleared.
 */
package com.calnenor.toolbox

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.calnenor.toolbox.core.GlassQuality
import com.calnenor.toolbox.core.Notice
import com.calnenor.toolbox.core.defaultGlass
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start guard: a first start stays quiet; a start after a launch that died within its 4 s lowers the glass one step. */
@RunWith(RobolectricTestRunner::class)
class StartGuardTest {
    /**
     * Drains the main looper until ok holds, and fails with the given description after 20 s of
     * wall-clock time.
     */
    private fun waitMain(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "等不到：$what" }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The "unset" default tells a missing key apart from the empty string the guard writes.
     */
    private fun bootOk() = runBlocking { App.prefs.readString("boot.ok", "unset") }
    private fun glass() = runBlocking { App.prefs.snapshot().glass }

    @Test fun aFirstStartStaysQuietAndAStartAfterAnEarlyDeathLowersTheGlass() {
        // The first start's guard clears "boot.ok" for its 4 s once it has decided.
        waitMain("首次启动守卫") { bootOk() == "" }
        assertEquals(null, Notice.title)
        assertEquals(defaultGlass(), glass())
        // That launch dies before its 4 s are up: the next start finds "" stored.
        ApplicationProvider.getApplicationContext<CalnenorApplication>().onCreate()
        waitMain("降档提示") { Notice.title != null }
        assertEquals("这次先把底部玻璃降了一档", Notice.title)
        // The expected value is one step below the default glass asserted above.
        assertEquals(GlassQuality.BLUR, glass())
    }
}
