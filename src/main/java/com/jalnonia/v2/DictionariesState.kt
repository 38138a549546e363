/*
 * Draws a scrolling screen for the reading dictionaries and turns taps on its rows into calls on
 * ReadingLayer, DictInstall and DictPacks. Every frame, draw() lays out its sections from top to
 * bottom by passing a running y through drawRow, which returns the y just below the row it drew;
 * the final y sets app.contentHeight for scrolling. Pixel sizes are worked out once, on the first
 * draw. Pack and install states are read again from DictPacks and DictInstall on every draw, so
 * the screen follows background jobs without keeping its own copy of their progress.
 */
package com.jalnonia.v2

import com.jalnonia.DictInstall
import com.jalnonia.DictPacks
import com.jalnonia.ReadingLayer
import kotlin.math.sin

// Reading dictionaries: the general one that is built on the device, and one
// per series. No background work happens here, it only shows the state and
// forwards the jobs to DictInstall and DictPacks.
class DictionariesState : GameState {
    /**
     * Pixel sizes set by computeLayout; they stay zero until the first draw() runs it.
     */
    private var pad = 0f
    private var contentW = 0f
    private var rowH = 0f
    private var sectionGap = 0f
    private var titleSize = 0
    private var labelSize = 0
    private var valueSize = 0
    private var layoutDone = false
    /**
     * Advanced by a fixed 0.016 on each draw rather than by measured time, and drives the focus
     * pulse in drawRow.
     */
    private var animTime = 0f
    /**
     * Makes sure refreshManifest is asked for only once per instance of this state.
     */
    private var manifestRequested = false
    // lastRevision starts at -1 so the first update() picks up the current revision.
    private var lastRevision = -1

    override fun init(app: App) {
        // Starts the screen at the top and asks DictPacks to refresh its pack states before the
        // first draw.
        app.scrollY = 0f
        DictPacks.refreshStates()
    }

    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        titleSize = rc.sp(24)
        labelSize = rc.sp(16)
        valueSize = rc.sp(13)
        rowH = rc.dp(56f)
        sectionGap = rc.dp(24f)
        // Width between the side paddings; for example, with rc.w at 1080 and pad at 72 px,
        // contentW is 1080 - 144 = 936.
        contentW = rc.w - pad * 2
        layoutDone = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Returns at once, so nothing else in update runs on the frame that leaves the screen.
        if (Action.BACK in actions) { app.goBack(); return }
        if (!manifestRequested) {
            manifestRequested = true
            DictPacks.refreshManifest()
        }
        if (DictPacks.revision != lastRevision) {
            lastRevision = DictPacks.revision
        }
    }

    override fun draw(app: App, rc: RC) {
        if (!layoutDone) computeLayout(rc)
        animTime += 0.016f
        rc.bg()
        // Rows are placed in content coordinates shifted up by the scroll offset, so content moves
        // up as scrollY grows.
        var y = pad - app.scrollY

        // Header: back
        val backS = rc.sp(20)
        val arrowW = rc.measureText("←", backS)
        // The arrow is drawn 12dp in from pad, so this hit box leaves 12dp on each side of it.
        val hitW = rc.dp(24f) + arrowW
        if (rc.focusable("back", pad, y, hitW, rc.dp(54f), action = { app.goBack() })) {
            rc.border(pad, y, hitW, rc.dp(54f), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        rc.text("←", pad + rc.dp(12f), y + rc.dp(36f), backS, rc.textR, rc.textG, rc.textB)
        y += rc.dp(54f) + rc.dp(12f)

        // Title
        rc.text("Dictionaries", pad, y + rc.dp(24f), titleSize, rc.textR, rc.textG, rc.textB)
        y += rc.dp(48f)

        val packs = DictPacks.packs()
        val ready = DictPacks.ready()

        // -- Reading engine: an on/off, and while it runs this gives the state --
        // Subtitles and books are analysed on the device itself.
        val engineOn = ReadingLayer.enabled
        val engineValue = when {
            !engineOn -> "off"
            // Nothing to do until the dictionary is there.
            !ready -> "on  ·  waits for the dictionary"
            else -> "on device"
        }
        // initial = true lets this row take focus first when the screen opens.
        y = drawRow(rc, y, "engine", "Reading engine", engineValue, initial = true) {
            ReadingLayer.enabled = !ReadingLayer.enabled
            // Refresh the pack states and let the engine pick up the
            // dictionary straight away.
            DictPacks.refreshStates()
            DictPacks.ensureRequired()
            ReadingLayer.dictionariesChanged()
        }
        val engineDetail = when {
            !ReadingLayer.enabled -> "Off: subtitles and books show as plain text, without readings or the dictionary."
            !ready -> "Waits for the dictionary below."
            else -> "Subtitles and books are analysed on this device; the server is never asked."
        }
        rc.text(engineDetail, pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(30f) + sectionGap

        // -- General Japanese dictionary, built on this device --
        val inst = DictInstall.state
        // Packs split on source: "device" packs make up the general dictionary, and every other
        // source counts as a series pack further down.
        val deviceAll = packs.filter { it.source == "device" }
        // With no device packs listed nothing is ready, so an uninstalled dictionary shows as
        // "not installed".
        val deviceReady = deviceAll.isNotEmpty() && deviceAll.all { DictPacks.state(it.id) is DictPacks.State.Ready }
        // The order of the cases matters: a queued, running or failed install is shown ahead of
        // installed(), so a failed rebuild shows in red even when an earlier build is still in
        // place. Each case pairs its text with a flag that colours the value red.
        val (coreValue, coreErr) = when {
            inst is DictInstall.State.Queued ->
                "waiting to start  ·  needs a network connection" to false
            inst is DictInstall.State.Downloading ->
                "downloading  ·  ${pct(inst.done, inst.total)}%  ·  ${mb(inst.done)} of ${mb(inst.total)}" to false
            inst is DictInstall.State.Building ->
                "building  ·  ${inst.stage} ${(inst.fraction * 100).toInt()}%" to false
            inst is DictInstall.State.Failed ->
                "failed: ${inst.reason}  ·  retry" to true
            DictInstall.installed() ->
                "built on this device  ·  ${mb(deviceAll.sumOf { it.unpacked })}" to false
            deviceReady ->
                // The device packs are there but the install is not.
                "outdated  ·  rebuild" to false
            else -> "not installed  ·  download" to false
        }
        val coreFailed = coreErr

        // Kept because drawRow moves y on, and the progress bar has to sit along the bottom edge
        // of this row.
        val rowY = y
        y = drawRow(rc, y, "core", "Japanese dictionary", coreValue,
            vr = if (coreFailed) 0.9f else -1f,
            vg = if (coreFailed) 0.3f else -1f,
            vb = if (coreFailed) 0.3f else -1f) {
            // Calls start only while no install is running, so repeated taps do not start a second
            // job.
            if (!DictInstall.isRunning()) DictInstall.start()
        }
        // -1 means no bar; a zero total gives 0 instead of dividing by zero.
        val progress = when (inst) {
            is DictInstall.State.Downloading ->
                if (inst.total > 0) inst.done.toFloat() / inst.total else 0f
            is DictInstall.State.Building -> inst.fraction
            else -> -1f
        }
        if (progress >= 0 && DictInstall.isRunning()) {
            val barH = rc.dp(3f)
            rc.solid(pad, rowY + rowH - barH, contentW, barH, rc.dimR, rc.dimG, rc.dimB, 0.25f)
            // The clamp keeps the filled part inside contentW even if the fraction falls outside
            // 0..1.
            rc.solid(pad, rowY + rowH - barH, contentW * progress.coerceIn(0f, 1f), barH,
                rc.accentR, rc.accentG, rc.accentB, 1f)
        }
        // Where the data comes from.
        for (line in wrap(rc,
            "Downloaded from their authors (JMdict, Jitendex, JPDB, jiten.moe, " +
            "KANJIDIC2 and others, about 75 MB) and built on this device. " +
            "Credits are in Settings, About.",
            valueSize, contentW)) {
            rc.text(line, pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
            y += rc.dp(20f)
        }
        y += rc.dp(10f) + sectionGap

        // -- Series dictionaries --
        val series = packs.filter { it.source != "device" }
        if (series.isEmpty()) {
            // No series dictionaries to show; the server is only mentioned
            // when its manifest could not be fetched.
            if (DictPacks.manifestState == DictPacks.ManifestState.UNREACHABLE) {
                rc.text("Couldn't reach your Oros server for its series dictionaries.",
                    pad, y + rc.dp(24f), valueSize, rc.dimR, rc.dimG, rc.dimB)
            }
            // y already has scrollY taken off, so adding it back gives the absolute content
            // height, with one row of space kept for the message.
            app.contentHeight = y + rowH + app.scrollY + pad
            return
        }

        // Shows either a download-all row or a cancel row; when every series pack is Ready and
        // none is downloading, it shows neither.
        val anyDownloading = series.any {
            DictPacks.state(it.id) is DictPacks.State.Downloading
        }
        val missing = series.filter { DictPacks.state(it.id) !is DictPacks.State.Ready }
        if (missing.isNotEmpty() && !anyDownloading) {
            // Adds up the download size of every pack that is not Ready, Stale and Failed ones
            // included.
            val total = missing.sumOf { it.bytes }
            y = drawRow(rc, y, "get_all",
                "Download all series dictionaries", mb(total)) {
                DictPacks.downloadAll()
            }
        } else if (anyDownloading) {
            y = drawRow(rc, y, "cancel_all", "Cancel downloads", "") {
                // Calls cancel for every series pack, not just the ones that are downloading.
                series.forEach { DictPacks.cancel(it.id) }
            }
        }
        y += sectionGap

        for (p in series) {
            val state = DictPacks.state(p.id)
            // The when covers each DictPacks state, so a new state would fail to compile here
            // until it gets a label.
            val value = when (state) {
                is DictPacks.State.Ready -> "installed  ·  ${mb(p.unpacked)}"
                is DictPacks.State.Downloading -> state.percent.toString() + "%"
                is DictPacks.State.Stale -> "update available  ·  ${mb(p.bytes)}"
                is DictPacks.State.Failed -> state.reason
                DictPacks.State.Missing -> mb(p.bytes)
            }
            val failed = state is DictPacks.State.Failed
            val rowY = y
            y = drawRow(rc, y, "pack_${p.id}", p.label, value,
                vr = if (failed) 0.9f else -1f,
                vg = if (failed) 0.3f else -1f,
                vb = if (failed) 0.3f else -1f) {
                // Reads the state again at tap time instead of using the one captured for this
                // frame's label.
                val cur = DictPacks.state(p.id)
                when (cur) {
                    is DictPacks.State.Downloading -> DictPacks.cancel(p.id)
                    is DictPacks.State.Ready -> DictPacks.delete(p.id)
                    else -> DictPacks.download(p.id)
                }
            }

            if (state is DictPacks.State.Downloading) {
                val barH = rc.dp(3f)
                // For example, 45% gives contentW * 0.45; the percent is clamped to 0..100 first.
                val w = contentW * (state.percent.coerceIn(0, 100) / 100f)
                rc.solid(pad, rowY + rowH - barH, contentW, barH, rc.dimR, rc.dimG, rc.dimB, 0.25f)
                rc.solid(pad, rowY + rowH - barH, w, barH,
                    rc.accentR, rc.accentG, rc.accentB, 1f)
            }
        }

        // Space summary
        y += sectionGap
        val installed = DictPacks.installedBytes()
        val totalAll = DictPacks.totalBytes()
        rc.text("${mb(installed)} on disk  ·  ${mb(totalAll)} to download in full",
            pad, y + rc.dp(18f), valueSize, rc.dimR, rc.dimG, rc.dimB)
        y += rc.dp(30f)

        // Bulk delete
        if (DictPacks.packs().any { DictPacks.state(it.id) is DictPacks.State.Ready }) {
            y = drawRow(rc, y, "delete_all", "Remove all dictionaries", "",
                vr = 0.9f, vg = 0.3f, vb = 0.3f) {
                // With nothing left to read from, the engine is switched off too.
                ReadingLayer.enabled = false
                DictPacks.deleteAll()
            }
        }

        app.contentHeight = app.scrollY + y + pad
    }

    // Word wrap for the explanation texts.
    private fun wrap(rc: RC, text: String, px: Int, maxW: Float): List<String> {
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in text.split(' ')) {
            val trial = if (cur.isEmpty()) word else "$cur $word"
            if (cur.isNotEmpty() && rc.measureText(trial, px) > maxW) {
                lines.add(cur); cur = word
            } else cur = trial
        }
        if (cur.isNotEmpty()) lines.add(cur)
        return lines
    }

    private fun pct(done: Long, total: Long): Int =
        if (total > 0) (100 * done / total).toInt().coerceIn(0, 100) else 0

    /**
     * 78,643,200 bytes gives "75 MB" and 512,000 bytes gives "500 KB"; zero or negative gives an
     * empty string, which drawRow then leaves out. "%.0f" rounds, so 1,500,000 bytes shows as "1
     * MB".
     */
    private fun mb(bytes: Long): String = when {
        bytes >= 1_048_576 -> "%.0f MB".format(bytes / 1_048_576.0)
        bytes > 0 -> "%.0f KB".format(bytes / 1024.0)
        else -> ""
    }

    // Uniform row: label left, value right, subtle focus border.
    private fun drawRow(
        rc: RC, y: Float, id: String, label: String, value: String,
        vr: Float = -1f, vg: Float = -1f, vb: Float = -1f,
        dim: Boolean = false, initial: Boolean = false, onClick: (() -> Unit)? = null
    ): Float {
        // The highlight reaches 8dp past the content edges on both sides, while the text stays
        // aligned to pad.
        val x = pad - rc.dp(8f)
        val w = contentW + rc.dp(16f)
        val focused = rc.focusable(id, x, y, w, rowH,
            initial = initial, action = { onClick?.invoke() })
        if (focused) {
            // The alpha swings between 0.10 and 0.20 with a sine; on e-ink it stays at 0.15 so the
            // screen does not animate.
            val pulse = if (!rc.eink) 0.15f + sin(animTime * 4f) * 0.05f else 0.15f
            rc.solid(x, y, w, rowH, rc.accentR, rc.accentG, rc.accentB, pulse)
            rc.border(x, y, w, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        }
        val lr = if (dim) rc.dimR else rc.textR
        val lg = if (dim) rc.dimG else rc.textG
        val lb = if (dim) rc.dimB else rc.textB
        rc.text(label, pad, y + rc.dp(24f), labelSize, lr, lg, lb)
        if (value.isNotEmpty()) {
            val vw = rc.measureText(value, valueSize)
            // A negative component stands for no override and falls back to the dim colour;
            // callers pass 0.9/0.3/0.3 for the red error value.
            val r = if (vr < 0) rc.dimR else vr
            val g = if (vg < 0) rc.dimG else vg
            val b = if (vb < 0) rc.dimB else vb
            // Right-aligns the value by measuring it and ending it at the right padding.
            rc.text(value, rc.w - pad - vw, y + rc.dp(24f), valueSize, r, g, b)
        }
        // A 1dp divider along the bottom of every row, drawn whether or not the row has focus.
        rc.solid(pad, y + rowH - rc.dp(1f), contentW, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
        return y + rowH
    }

    /**
     * Resets the scroll so the screen opened next starts at the top.
     */
    override fun cleanup(app: App) { app.scrollY = 0f }
}
