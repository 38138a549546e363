/*
 * Runs the app through Driver and checks the external-display UI with its touch pad, the player's
 * orientation policy, and the crash and event reports the stub server receives. signIn logs in
 * through the app's login callback and waits for the library refresh, and records reads what
 * ServerRoutes stored for one kind.
 */
package com.jalnonia.v2

import android.content.pm.ActivityInfo
import android.view.MotionEvent
import com.jalnonia.CrashReports
import com.jalnonia.Diag
import com.jalnonia.stubs.ServerRoutes
import com.jalnonia.start.Driver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.concurrent.thread

/** Issue 15: external display and pad, orientation, crash reports and diagnostics. */
@RunWith(RobolectricTestRunner::class)
class DisplayAndReportsTest {
    // Every earlier test's application installed its own crash handler in this JVM: start from none.
    private val noHandler = Thread.setDefaultUncaughtExceptionHandler(null)
    /**
     * Field initialisers run in order, so the handler is cleared before the Driver boots the app.
     */
    private val d = Driver()
    @After fun close() = d.close()

    private fun signIn() {
        var ok = false
        // The callback's first argument reports success. The wait also requires the refresh to
        // end, so the library is loaded.
        d.app.onServerLogin!!("demo", "demo-pass") { good, _ -> ok = good }
        assertTrue(d.waitFor(10_000) { ok && !d.app.refreshing })
    }

    /**
     * Server threads write the records map, so reads lock it and copy the list out.
     */
    private fun records(kind: String) = synchronized(ServerRoutes.store(d.server).records) {
        ServerRoutes.store(d.server).records[kind].orEmpty().toList()
    }

    @Test fun externalDisplayTakesTheUiAndThePadDrivesIt() {
        d.run("attach")
        assertTrue(d.activity.externalDisplay.active)
        assertTrue(d.activity.pad.parent === d.activity.phoneRoot && d.activity.glView.parent !== d.activity.phoneRoot)
        // The pad's ▲ zone sits one cell above its centre.
        val pad = d.activity.pad
        // For a 1080x1920 pad the cell is min(324, 384) = 324, so the tap lands at x 540, y 768 −
        // 324 = 444.
        d.tap(pad.width / 2f, pad.height * 0.40f - minOf(pad.width * 0.30f, pad.height * 0.20f))
        assertEquals("settings", d.app.focusManager.focusedId)
        // Laid out landscape at 16:9, the cross stays left of the strip: just right of the middle is back.
        pad.layout(0, 0, 1920, 1080)
        // Laying out and dispatching directly skips the driver's frames, so the action is left
        // unprocessed in actionQueue.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000f, 540f, 0))
        assertEquals(listOf(Action.BACK), d.app.actionQueue.toList())
        // Clearing the queue keeps that BACK from acting in later frames.
        d.app.actionQueue.clear()
        d.run("detach")
        assertFalse(d.activity.externalDisplay.active)
        assertTrue(d.activity.glView.parent === d.activity.phoneRoot && d.activity.pad.parent == null)
    }

    @Test fun orientationPolicyAppliesInThePlayer() {
        signIn()
        val item = d.app.library.first { it.isMovie }
        val ep = d.app.api!!.fetchSeason(item.id, 1)!!.episodes.first()
        // The player applies its saved policy.
        d.ctx.getSharedPreferences("player_prefs", 0).edit().putInt("player_orientation", OrientationController.FORCE_LANDSCAPE).commit()
        d.app.navigate(App.Nav.Player(item, ep)); d.frames(2)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, d.activity.requestedOrientation)
        d.run("key BACK")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, d.activity.requestedOrientation)
    }

    @Test fun crashIsScrubbedStoredAndSentOnNextStart() {
        CrashReports.recordCrash(Thread.currentThread(), IllegalStateException("bad file /storage/emulated/0/Movies/a.mkv"))
        val dir = File(d.ctx.filesDir, "crash-reports")
        val stored = dir.listFiles()!!.single().readText()
        // The stored report must not contain the storage path.
        assertFalse(stored, "/storage/emulated" in stored)
        CrashReports.init(d.ctx)   // what the next process's start does
        assertTrue(d.waitFor(10_000) { records("crash-reports").isNotEmpty() })
        assertTrue(records("crash-reports")[0].getString("message").contains("IllegalStateException"))
        // The file is deleted once its report has been sent.
        assertTrue(d.waitFor(5_000) { dir.listFiles()!!.isEmpty() })
    }

    /** The activity re-created (a relaunch while the process lives): one crash, one report and one event. */
    @Test fun crashAfterRestartIsReportedOnce() {
        signIn()
        d.run("restart")
        // An uncaught exception on a plain thread goes to the default handler. After the restart
        // there must be exactly one report, and one error:crash occurrence across all events.
        thread(name = "worker") { throw IllegalStateException("probe") }.join()
        assertEquals(1, records("crash-reports").size)
        assertEquals(1, records("events").sumOf { Regex("error:crash").findAll(it.toString()).count() })
    }

    @Test fun errorAfterSignInReachesTheServerAsDebugEvent() {
        signIn()
        // rateLimit = false keeps rate limiting out of this probe, and the 40 s wait covers more
        // than two 15 s flushes.
        Diag.report("test:after-login", RuntimeException("probe"), rateLimit = false)
        // The flusher ships every 15 s.
        assertTrue(d.waitFor(40_000) {
            records("events").any { it.toString().contains("test:after-login") }
        })
    }
}
