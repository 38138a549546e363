/*
 * A Driver wires the app to local servers before it boots. The constructor points every URL at the
 * StubServer, installs AnkiDroid, the documents provider and samba, then builds MainActivity and
 * gives its renderer a surface. After that, input goes through frame, which draws once, advances
 * the main looper 16 ms and answers any folder picker the app opened, so every key, tap, dialog
 * answer and wait ends in frames. run turns script lines into these calls and returns a transcript
 * of each command and status(); close must be called to destroy the activity and stop the server.
 */
package com.jalnonia.start

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.jalnonia.Ai
import com.jalnonia.Config
import com.jalnonia.CrashReports
import com.jalnonia.Diag
import com.jalnonia.local.BookInfo
import com.jalnonia.jp.builder.DictSources
import com.jalnonia.stubs.StubServer
import com.jalnonia.v2.App
import com.jalnonia.v2.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

/**
 * Runs the app as the device would, inside a Robolectric test: boots MainActivity, drives its
 * renderer frame by frame, feeds keys, touches and dialog answers, and prints what is on screen
 * after each step. Every outside server is the stand-in [server] on 127.0.0.1.
 */
class Driver(val width: Int = 1080, val height: Int = 1920) {
    val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The server starts at construction. Its url, whose port differs per run, feeds pointAtServer
     * and the $SERVER substitution in scripts.
     */
    val server: StubServer = StubServer(File("stubs/server-data")).start()
    /**
     * This is replaced on every boot, so activity and app always read the current instance.
     */
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: App get() = activity.app
    /**
     * This holds -1 while no external display is attached; attach, detach and close test it.
     */
    private var displayId = -1
    /**
     * This is the transcript buffer for run, emptied when run returns.
     */
    private val out = StringBuilder()

    init {
        // This runs before boot so the app reads the server URLs from its first start.
        pointAtServer()
        AnkiDroidHost.install(ctx)
        LocalHost.install(ctx, server)
        LocalHost.ensureSamba()
        // The device's decoder: any media MediaPlayer is handed plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        boot()
    }

    /** Every base-URL setting goes to the stand-in. */
    private fun pointAtServer() {
        // commit writes synchronously, so the setting is stored before the activity is created.
        ctx.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url).commit()
        Config.serverUrl = server.url
        CrashReports.reportUrl = "${server.url}/oros/api/crash-reports"
        Ai.reportUrl = "${server.url}/oros/api/ai-reports"
        BookInfo.wikiBase = server.url
        DictSources.base = "${server.url}/dict"
    }

    private fun boot() {
        // setup moves the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // No GL thread draws here, so the renderer gets its surface calls directly at the driver's
        // size. Two frames then settle the first screen.
        app.renderer.onSurfaceCreated(null, null)
        app.renderer.onSurfaceChanged(null, width, height)
        frames(2)
    }

    /** One frame as GLSurfaceView would draw it, then 16 ms of main-looper time. */
    fun frame() {
        app.renderer.onDrawFrame(null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // The picker check comes after the looper runs, so a picker opened during this frame is
        // answered before the next one.
        LocalHost.answerPicker(activity)
    }

    fun frames(n: Int) = repeat(n) { frame() }

    /** Runs the scheduled jobs as the system does once their constraints hold (Robolectric never does). */
    fun runJobs() {
        val js = ctx.getSystemService(android.app.job.JobScheduler::class.java)!!
        for (info in js.allPendingJobs) {
            // Each job is cancelled first, so a later runJobs does not start it again.
            js.cancel(info.id)
            @Suppress("UNCHECKED_CAST")
            val svc = Robolectric.buildService(Class.forName(info.service.className) as Class<android.app.job.JobService>).create().get()
            // onStartJob is called directly on a freshly created service, with parameters built
            // from the job's id and extras.
            svc.onStartJob(android.app.job.JobParameters(null, null, info.id, info.extras, info.transientExtras, null, 0,
                false, false, false, null, null, null))
        }
    }

    /** Frames until [cond] holds or [ms] of real time pass (workers run in real time). */
    fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        // The deadline uses wall-clock time because workers run on real threads. At least one
        // frame is always drawn and the condition is checked after each frame, so a condition that
        // already holds returns true at once.
        val end = System.currentTimeMillis() + ms
        while (true) {
            frame()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            // The short sleep gives worker threads time between frames.
            Thread.sleep(5)
        }
    }

    fun key(name: String) {
        // Names are key-code suffixes: "DPAD_UP" looks up KEYCODE_DPAD_UP. An unknown name throws
        // before any event is sent.
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        frames(2)
    }

    private fun touch(action: Int, x: Float, y: Float, down: Long) {
        // All events of one gesture share the same down time, so the view treats them as one
        // gesture; each event is recycled after dispatch.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        touchTarget().dispatchTouchEvent(e)
        e.recycle()
    }

    /** The GL view, or the pad while the UI is on an external display. */
    private fun touchTarget(): View = if (activity.glView.parent === activity.phoneRoot) activity.glView else activity.pad

    fun tap(x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x, y, down)
        // A frame between down and up lets the app see the press before the release.
        frame()
        touch(MotionEvent.ACTION_UP, x, y, down)
        frames(2)
    }

    fun tapId(id: String) {
        // This taps the centre of the named focusable as laid out in the last drawn frame, and
        // throws when no such focusable is on screen.
        val f = app.lastFocusables.firstOrNull { it.id == id } ?: error("no focusable $id")
        tap(f.cx, f.cy)
    }

    fun drag(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 10) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, x1, y1, down)
        frame()
        for (i in 1..steps) {
            // Move points are spread evenly: dragging from 500,1500 to 500,300 in 10 steps moves y
            // by 120 each time and ends at 300 before the up.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps, down)
            frame()
        }
        touch(MotionEvent.ACTION_UP, x2, y2, down)
        frames(2)
    }

    private fun dialog(): AlertDialog {
        // Only the newest dialog counts, and it must be an AlertDialog that is still showing, or
        // check throws.
        val d = ShadowDialog.getLatestDialog() as? AlertDialog
        check(d != null && d.isShowing) { "no dialog open" }
        return d
    }

    /**
     * The view tree is walked depth-first, so fields come back in layout order.
     */
    private fun edits(v: View?): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun answerDialog(vararg texts: String) {
        val d = dialog()
        val fields = edits(d.window?.decorView)
        // The i-th text goes to the i-th field; passing more texts than there are fields throws.
        texts.forEachIndexed { i, t -> fields[i].setText(t) }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames(2)
    }

    fun answer(text: String) = answerDialog(text)
    fun login(user: String, pass: String) = answerDialog(user, pass)

    fun choose(n: Int) {
        // This clicks list item n, counted from zero, in the open dialog.
        shadowOf(dialog()).clickOnItem(n)
        frames(2)
    }

    fun pick(items: List<Int>) {
        val d = dialog()
        // Items are clicked one by one, then confirmed with the positive button.
        for (i in items) shadowOf(d).clickOnItem(i)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        frames(2)
    }

    fun cancel() {
        dialog().cancel()
        frames(2)
    }

    /** Recreate the activity; files and prefs stay. */
    fun restart() {
        controller.pause().stop().destroy()
        // boot also gives the new renderer its surface and size again.
        boot()
    }

    fun attach() {
        // An external (HDMI-like) display that accepts presentations, as glasses report themselves.
        displayId = ShadowDisplayManager.addDisplay("w960dp-h540dp-land-xhdpi", Display.TYPE_EXTERNAL)
        val dm = ctx.getSystemService(android.hardware.display.DisplayManager::class.java)!!
        shadowOf(dm.getDisplay(displayId)).setFlags(Display.FLAG_PRESENTATION)
        // One frame lets the activity notice the new display before the surface size changes.
        frames(1)
        // GLSurfaceView reports the new surface once the view sits on the display.
        if (activity.externalDisplay.active) app.renderer.onSurfaceChanged(null, 1920, 1080)
        frames(2)
    }

    fun detach() {
        // The display is removed and the id reset, so a second detach does nothing.
        if (displayId >= 0) ShadowDisplayManager.removeDisplay(displayId)
        displayId = -1
        frames(1)
        // The renderer goes back to the phone size used at boot.
        app.renderer.onSurfaceChanged(null, width, height)
        frames(2)
    }

    /** The line printed after each step. */
    fun status(): String {
        // Generated tap and drag targets (NUL-prefixed ids) are left out.
        val ids = app.lastFocusables.map { it.id }.filter { !it.startsWith('\u0000') }
        // At most 40 ids are shown: with 45 ids, the list holds the first 40 and then "…(+5)".
        val shown = if (ids.size > 40) ids.take(40) + "…(+${ids.size - 40})" else ids
        return "screen=${app.screen} state=${app.state::class.simpleName} focus=${app.focusManager.focusedId} " +
            "ids=$shown scroll=${app.scrollY.toInt()} toast=${app.toastShown() ?: "-"}" + (if (activity.externalDisplay.active) " display=external" else "") +
            if (activity.isFinishing) " finished" else ""
    }

    /** Run a script (one command a line, # comments) and return the transcript. */
    fun run(script: String): String {
        for (raw in script.lines()) {
            // Everything after '#' is dropped, so an argument cannot contain '#'.
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            // p holds the words split on whitespace, while arg keeps all the text after the first
            // space for answer, folder and wait-toast.
            val p = line.split(Regex("\\s+"))
            val arg = line.substringAfter(' ', "").trim()
            var note = ""
            try {
                // A failing command is caught and noted, so the script goes on with the next line.
                // "ms N" rounds up to 16 ms frames: "ms 100" runs (100+15)/16 = 7 frames.
                when (p[0]) {
                    "frames" -> frames(p[1].toInt())
                    "job" -> runJobs()
                    "ms" -> frames((p[1].toInt() + 15) / 16)
                    "key" -> key(p[1])
                    "tap" -> tap(p[1].toFloat(), p[2].toFloat())
                    "tapid" -> tapId(p[1])
                    "drag" -> drag(p[1].toFloat(), p[2].toFloat(), p[3].toFloat(), p[4].toFloat())
                    // $SERVER stands for the stand-in's address, whose port changes every run.
                    "answer" -> answer(arg.replace("\$SERVER", server.url.removePrefix("http://")))
                    "login" -> login(p[1], p.getOrElse(2) { "" })
                    "choose" -> choose(p[1].toInt())
                    "pick" -> pick(p[1].split(',').map { it.trim().toInt() })
                    "cancel" -> cancel()
                    "folder" -> LocalHost.pick = arg
                    "allow" -> if (AnkiDroidHost.allow(activity)) frames(2) else note = " (no permission request)"
                    "restart" -> restart()
                    "attach" -> attach()
                    "detach" -> detach()
                    "wait-screen" -> if (!waitFor(p.getOrElse(2) { "5000" }.toLong()) { app.screen.name == p[1] }) note = " (timed out)"
                    "wait-focus" -> if (!waitFor(p.getOrElse(2) { "5000" }.toLong()) { app.lastFocusables.any { it.id == p[1] } }) note = " (timed out)"
                    "wait-toast" -> {
                        // A last word of digits counts as the timeout only when there are more
                        // than two words. "wait-toast Saved 3000" waits 3000 ms for a toast
                        // containing "Saved", while "wait-toast Saved" waits 5000 ms.
                        val text = if (p.size > 2 && p.last().all { it.isDigit() }) line.substringAfter(' ').substringBeforeLast(' ') else arg
                        val ms = if (p.size > 2 && p.last().all { it.isDigit() }) p.last().toLong() else 5000L
                        if (!waitFor(ms) { Diag.toastMsg?.contains(text) == true }) note = " (timed out)"
                    }
                    else -> note = " (unknown command)"
                }
            } catch (e: Exception) {
                note = " (failed: $e)"
            }
            // Each command adds two transcript lines: the command with any note, then status().
            out.append("> ").append(line).append(note).append('\n').append(status()).append('\n')
        }
        return out.toString().also { out.setLength(0) }
    }

    fun close() {
        // Destroy failures are ignored, so the display and the server are still released.
        try { controller.pause().stop().destroy() } catch (_: Exception) {}
        if (displayId >= 0) ShadowDisplayManager.removeDisplay(displayId)
        server.stop()
    }
}
