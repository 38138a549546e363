/*
 * Runs a step-by-step wizard that picks an AnkiDroid deck and a note type. For a custom note type
 * it also picks which note field each AnkiPlacement slot writes to, then saves the choice to the
 * "player_prefs" shared preferences. Worker threads load the deck and note-type lists and the
 * chosen type's fields into volatile fields, and draw polls them every frame. draw both paints and
 * registers the focusable rows, so the pick callbacks change the wizard state directly. update
 * handles BACK and scrolls the focused row into view using row positions recorded by the latest
 * draw. The review step can add a test card by briefly writing the in-progress config into the
 * same prefs; finish and the restore both lock on the instance.
 */
package com.jalnonia.v2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.jalnonia.AnkiHelper
import com.jalnonia.AnkiPlacement
import com.jalnonia.Diag
import com.jalnonia.Lang
import com.jalnonia.SettingsSync
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread
import kotlin.math.sin

/**
 * A GameState driven by the app: init once, then update and draw each frame, and cleanup on exit.
 */
class AnkiSetupState : GameState {

    /**
     * Advances a fixed 0.016 per draw call, not by elapsed time; it only drives the pulsing
     * highlight of the focused choice row.
     */
    private var animTime = 0f

    /**
     * Forward order is DECK, MODEL, SLOT (repeated once per slot, indexed by slotIdx), REVIEW; an
     * empty model skips SLOT in both directions.
     */
    private enum class Step { DECK, MODEL, SLOT, REVIEW }

    /**
     * Assigned in init from app.anki; the lateinit makes any earlier use throw.
     */
    private lateinit var anki: AnkiHelper

    // Layout — computed once.
    private var pad = 0f
    /**
     * Height of every choice row, also the margin ensureFocusVisible keeps between the focused row
     * and the screen edges.
     */
    private var rowH = 0f
    /**
     * Stays 0 until the first draw, and ensureFocusVisible does nothing while it is 0.
     */
    private var screenH = 0f
    /**
     * Layout is measured on the first draw only; later size changes do not re-run computeLayout.
     */
    private var layoutDone = false
    /**
     * Set at the start of each draw's footer section, before footerTop is derived from it.
     */
    private var footerBtnH = 0f

    // Wizard state.
    private var step = Step.DECK
    /**
     * next and back keep this within 0 until slots().size - 1.
     */
    private var slotIdx = 0
    /**
     * While empty, Next is disabled on the DECK step.
     */
    private var deck = ""
    /**
     * Empty means the built-in note type: no field mapping, no SLOT steps, and "{}" stored as the
     * map.
     */
    private var model = ""
    /**
     * Field names of the chosen model; empty until loadFields publishes them, and emptied again
     * when another model is picked.
     */
    private var fields: List<String> = emptyList()
    /**
     * Replaced whole by loadFields on a worker and read by draw, finish and testCard; null until
     * fields are loaded.
     */
    @Volatile private var placement: AnkiPlacement? = null
    /**
     * Cleared once applied and whenever a different model is picked, so it only ever seeds the
     * model it was stored with.
     */
    private var savedFieldMap: Map<String, String> = emptyMap() // stored mapping, applied by the next loadFields

    // Loaded from AnkiDroid on a background thread.
    @Volatile private var decks: List<String> = emptyList()
    @Volatile private var models: List<String> = emptyList()
    /**
     * Starts true so the first frames show "Reading AnkiDroid…" before the worker has run.
     */
    @Volatile private var loading = true
    /**
     * Blocks the SLOT choices and Next while a field read is in flight.
     */
    @Volatile private var fieldsLoading = false
    /** Set by finish; a test card still in flight then leaves the saved prefs alone. */
    private var saved = false
    /**
     * When non-empty, the message and a Retry button replace the step content, and Next is
     * disabled.
     */
    @Volatile private var loadError = ""
    /**
     * The value "…" also acts as the in-flight guard checked by testCard.
     */
    @Volatile private var testStatus = "" // shown next to the test button

    /**
     * Screen y of each focusable row in the latest draw; adding scrollY turns it back into a
     * content position. Cleared at the start of every draw.
     */
    private val rowYById = HashMap<String, Float>()
    /**
     * Last focus id seen by update, so scrolling happens only when focus moves.
     */
    private var lastFocusId: String? = null
    /**
     * Re-armed by goTo and cleared at the end of each draw, so initial focus is offered only on
     * the first frame of a step.
     */
    private var focusSeedPending = true
    /**
     * Sentinel for the "Nowhere" option, listed first on every SLOT step.
     */
    private val NOWHERE = ""

    private fun slots(): List<AnkiPlacement.Slot> = AnkiPlacement.SLOTS

    /**
     * Restores the stored deck, model and field map, then starts the list load.
     */
    override fun init(app: App) {
        app.scrollY = 0f
        anki = app.anki
        deck = app.ankiDeckName
        // A null mapping gives the built-in model and no stored field map.
        val saved = anki.loadMapping()
        model = saved?.first ?: ""
        savedFieldMap = saved?.second ?: emptyMap()
        loadLists(app)
    }

    /**
     * Each call starts a new worker, including from Retry, so loading and loadError are reset
     * first on the calling thread.
     */
    private fun loadLists(app: App) {
        loading = true
        loadError = ""
        thread {
            try {
                // return@thread leaves the lambda; the finally block still clears loading.
                if (!anki.isAvailable()) { loadError = "AnkiDroid is not installed"; return@thread }
                if (anki.hasPermission()) {
                    // Lists are the map values, sorted by name.
                    decks = anki.listDecks().values.sorted()
                    models = anki.listModels().values.sorted()
                    // For a remembered model the fields are read on this same worker, so the first
                    // SLOT step need not wait; skipped if already loaded.
                    if (model.isNotEmpty() && fields.isEmpty()) loadFields()
                } else {
                    // The permission request is posted to the main thread and needs an Activity
                    // context; with any other context nothing is requested, but the message is
                    // still shown.
                    app.onMainThread?.invoke(Runnable {
                        val ctx = app.context
                        if (ctx is Activity) anki.requestPermission(ctx)
                    })
                    loadError = "AnkiDroid permission needed — grant it and reopen"
                }
            } catch (e: Exception) {
                // Any failure is reported with a toast and shown in place of the lists; loading is
                // cleared by the finally block.
                Diag.report("anki:setup", e, toast = "Couldn't reach AnkiDroid")
                loadError = "Couldn't reach AnkiDroid"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Looks up the model id, then its fields. An unknown model or a null field list yields no
     * fields, which keeps SLOT on "Reading fields…" with Next disabled.
     */
    private fun loadFields() /* blocking — call off the main thread */ {
        fieldsLoading = true
        try {
            // Snapshot of the model, compared after the slow reads to detect a pick made
            // meanwhile.
            val m = model
            val mid = anki.findModelByName(m)
            val fs = if (mid != null) anki.getModelFields(mid) ?: emptyList() else emptyList()
            // Build the per-model placement from the stored mapping, then seed it.
            val p = AnkiPlacement(fs)
            // The stored mapping is applied before seed runs with guessSlot.
            p.loadFieldMap(savedFieldMap)
            p.seed(anki::guessSlot)
            // Another model picked meanwhile: its own read publishes, not this one.
            if (m != model) return
            fields = fs
            placement = p
            // The stored mapping is consumed by its first successful use.
            savedFieldMap = emptyMap()
        } finally {
            // The flag is cleared even when a read throws.
            fieldsLoading = false
        }
    }

    /**
     * Every step change resets scroll and the focus manager, and re-arms initial focus seeding.
     */
    private fun goTo(s: Step, app: App) {
        step = s
        app.scrollY = 0f
        focusSeedPending = true
        app.focusManager.reset()
    }

    private fun next(app: App) {
        when (step) {
            Step.DECK -> goTo(Step.MODEL, app)
            Step.MODEL -> {
                // The built-in note type goes straight to review.
                if (model.isEmpty()) goTo(Step.REVIEW, app)
                else {
                    // Starts at the first slot. The field read is launched before goTo, so SLOT
                    // shows "Reading fields…" until loadFields publishes.
                    slotIdx = 0
                    if (fields.isEmpty()) thread { loadFields() }
                    goTo(Step.SLOT, app)
                }
            }
            Step.SLOT -> {
                // With S slots, slotIdx runs 0 to S-1; Next on the last slot goes to REVIEW.
                if (slotIdx < slots().size - 1) { slotIdx++; goTo(Step.SLOT, app) }
                else goTo(Step.REVIEW, app)
            }
            // Next on REVIEW (labelled Done) saves and leaves.
            Step.REVIEW -> finish(app)
        }
    }

    /**
     * Returns false only on DECK, telling the caller to leave the wizard.
     */
    private fun back(app: App): Boolean {
        when (step) {
            Step.DECK -> return false // leave the wizard
            Step.MODEL -> goTo(Step.DECK, app)
            Step.SLOT -> {
                if (slotIdx > 0) { slotIdx--; goTo(Step.SLOT, app) }
                else goTo(Step.MODEL, app)
            }
            Step.REVIEW -> {
                if (model.isEmpty()) goTo(Step.MODEL, app)
                else { slotIdx = slots().size - 1; goTo(Step.SLOT, app) }
            }
        }
        return true
    }

    /**
     * Saves deck, model and map. The built-in type, or a missing placement, stores "{}". apply()
     * writes asynchronously.
     */
    private fun finish(app: App) {
        val p = app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        // Shares the lock with testCard's restore: once saved is true the restore is skipped, so
        // it cannot overwrite what was just saved.
        synchronized(this) {
            saved = true
            p.edit()
                .putString("anki_deck", deck)
                .putString("anki_model", model)
                .putString("anki_map", if (model.isNotEmpty()) placement?.toJson() ?: "{}" else "{}")
                .apply()
        }
        // Updates the in-memory deck, pushes settings, confirms with a toast and leaves the
        // wizard.
        app.ankiDeckName = deck
        SettingsSync.push(app.context, app.api)
        Diag.toast("Anki setup saved")
        app.goBack()
    }

    // ── Test card ──

    /** A small image with the Japanese sentence on it — proves the image
        reaches the card. Painted natively, ships as JPEG. */
    private fun testImage(dir: File): File {
        // 640×360 canvas; the band spans y 250 to 330, and the centred sentence's baseline at 305
        // sits inside it.
        val w = 640; val h = 360
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(0xFF0A0A1A.toInt())
        val band = Paint().apply { color = 0x99000000.toInt() }
        c.drawRect(0f, 250f, w.toFloat(), 330f, band)
        val tp = Paint().apply {
            color = 0xFFFFFFFF.toInt(); textSize = 40f
            isAntiAlias = true; textAlign = Paint.Align.CENTER
        }
        c.drawText("彼女は人気がある", w / 2f, 305f, tp)
        val np = Paint().apply { color = 0xFFBB86FC.toInt(); textSize = 22f; isAntiAlias = true }
        c.drawText("Oros · setup test", 16f, 36f, np)
        val f = File(dir, "oros_setup_test.jpg")
        // JPEG quality 88, written into the given directory under a fixed name, so each test
        // overwrites the last; testCard deletes it afterwards.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) }
        // The bitmap is freed once compressed; only the file is returned.
        bmp.recycle()
        return f
    }

    /** Two short synthesised tones as PCM-WAV — proves the audio attaches and
        plays. */
    private fun testAudio(dir: File): File {
        // Mono 16-bit at 22050 Hz for 0.8 s: n = 17640 samples, 35280 data bytes, plus the 44-byte
        // header the buffer is sized for.
        val rate = 22050
        val secs = 0.8
        val n = (rate * secs).toInt()
        val data = ByteArrayOutputStream(n * 2 + 44)
        // s16 writes the low byte first (little-endian); s32 writes two s16 halves, low half
        // first.
        fun s16(v: Int) { data.write(v and 0xff); data.write((v shr 8) and 0xff) }
        fun s32(v: Int) { s16(v); s16(v shr 16) }
        // RIFF size is 36 + data bytes (the 44-byte header minus the 8-byte RIFF tag and size),
        // here 35316.
        data.write("RIFF".toByteArray()); s32(36 + n * 2)
        // fmt chunk of 16 bytes, format 1 (PCM), 1 channel.
        data.write("WAVEfmt ".toByteArray()); s32(16); s16(1); s16(1)
        // Byte rate is rate × 2 for mono 16-bit, block align 2, 16 bits per sample.
        s32(rate); s32(rate * 2); s16(2); s16(16)
        data.write("data".toByteArray()); s32(n * 2)
        for (i in 0 until n) {
            val t = i / rate.toDouble()
            // Two tones, on from 0 to 0.3 s and from 0.45 to 0.75 s, silent between and after.
            val on = t < 0.3 || t in 0.45..0.75
            var env = 0.0
            if (on) {
                // Time inside the current tone; both tones last 0.3 s.
                val local = if (t < 0.3) t else t - 0.45
                // Linear 20 ms fade-in and 50 ms fade-out, capped at 1 and floored at 0. For
                // example local 0.01 gives 0.5, 0.1 gives 1, and 0.28 gives 0.4.
                env = minOf(1.0, minOf(local / 0.02, (0.3 - local) / 0.05).coerceAtLeast(0.0))
            }
            // Peak 12000 stays inside the 16-bit range; s16's masking writes negative samples as
            // two's complement.
            val s = (12000 * env * sin(4146.9023027385265 * t)).toInt() // 660 Hz
            s16(s)
        }
        val f = File(dir, "oros_setup_test.mp3") // WAV data under an .mp3 name
        f.writeBytes(data.toByteArray())
        return f
    }

    private fun testCard(app: App) {
        // Ignores taps while a test is in flight; the guard ends when a result or error status
        // replaces "…".
        if (testStatus == "…") return
        testStatus = "…"
        thread {
            var img: File? = null
            var aud: File? = null
            try {
                val dir = app.context.cacheDir
                img = testImage(dir)
                aud = testAudio(dir)
                // Temporarily point the shared prefs at the wizard's
                // in-progress config; restored after the card is added.
                val p = app.context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
                // A null previous map marks that none was stored, so the restore removes the key
                // instead of writing a value.
                val prevModel = p.getString("anki_model", "") ?: ""
                val prevMap = p.getString("anki_map", null)
                // commit() writes synchronously, so the wizard's values are stored before addCard
                // runs.
                p.edit()
                    .putString("anki_model", model)
                    .putString("anki_map", placement?.toJson() ?: "{}")
                    .commit()
                try {
                    val r = anki.addCard(
                        AnkiHelper.CardData(
                            "人気",
                            "人気[にんき]",
                            "popularity; public favor",
                            "彼女は人気がある",
                            "Oros setup test",
                            img, aud,
                            "彼女[かのじょ]は 人気[にんき]がある",
                            "N3",
                            "She is popular.",
                        ),
                        deck,
                    )
                    // Exhaustive over the Result cases; the text appears beside the test button.
                    testStatus = when (r) {
                        is AnkiHelper.Result.Success -> "✓ 人気 added to " + deck + " — check image + audio in AnkiDroid"
                        is AnkiHelper.Result.Duplicate -> "already exists (delete the 人気 test card first)"
                        is AnkiHelper.Result.Error -> "✗ " + r.message
                        AnkiHelper.Result.NotInstalled -> "✗ AnkiDroid not installed"
                        AnkiHelper.Result.NoPermission -> "✗ no permission"
                    }
                } finally {
                    // Runs in finally, so a throwing or failing addCard never leaves the wizard's
                    // unsaved config in the prefs. Once finish saved it, it stays.
                    synchronized(this) {
                        // Runs under the same lock as finish; once finish has set saved, the prefs
                        // keep the saved values.
                        if (!saved) p.edit().putString("anki_model", prevModel)
                            .also { e -> if (prevMap == null) e.remove("anki_map") else e.putString("anki_map", prevMap) }
                            .commit()
                    }
                }
            } catch (e: Exception) {
                // Any other failure, such as building the test media, shows only the exception's
                // class name.
                Diag.report("anki:setup-test", e)
                testStatus = "✗ " + e.javaClass.simpleName
            } finally {
                // Deletes whichever temporary files were created, in every outcome.
                img?.delete(); aud?.delete()
            }
        }
    }

    // ── Update ──

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // (a) BACK — previous step; DECK exits the wizard.
        for (action in actions) if (action == Action.BACK) {
            // Only the first BACK is handled, and the rest of update is skipped for that frame.
            if (!back(app)) app.goBack()
            return
        }
        // (b) Keep the newly focused row on screen.
        val fid = app.focusManager.focusedId
        if (fid != lastFocusId) {
            lastFocusId = fid
            ensureFocusVisible(app, fid)
        }
    }

    /**
     * Uses positions from the last draw; ids without a recorded row, such as the footer buttons,
     * cause no scroll. For example, with scrollY 0, rowH 56 and footerTop 800, a row at 740 ends
     * at 796, past 800 - 28, so it scrolls to 24 and the row ends half a row above the footer.
     */
    private fun ensureFocusVisible(app: App, fid: String?) {
        if (fid == null || screenH <= 0f) return
        val ry = rowYById[fid] ?: return
        val top = app.scrollY + ry
        val bot = top + rowH
        // footerTop is 0 until the first draw, so the full screen height is used then.
        val visibleBot = if (footerTop > 0f) footerTop else screenH
        if (bot > app.scrollY + visibleBot - rowH * 0.5f) {
            app.smoothScrollTo(bot - visibleBot + rowH * 0.5f)
        }
        // A row within one row-height of the top scrolls so a row-height plus pad shows above it,
        // floored at 0.
        if (top < app.scrollY + rowH) {
            app.smoothScrollTo((top - rowH - pad).coerceAtLeast(0f))
        }
    }

    // ── Draw ──

    private var footerTop = 0f

    override fun draw(app: App, rc: RC) {
        if (!layoutDone) computeLayout(rc)
        animTime += 0.016f
        rc.bg()
        // Only rows drawn this frame can be scrolled to.
        rowYById.clear()

        // With S slots a custom model has S + 3 steps; the built-in type has 3 (deck, model,
        // review).
        val totalSteps = 1 /*deck*/ + (if (model.isEmpty()) 0 else slots().size) + 1 /*review*/ + 1 /*model*/
        val stepNo = when (step) {
            Step.DECK -> 1
            Step.MODEL -> 2
            // Slot k (from 0) is step 3 + k, so the last slot is S + 2 and review is S + 3.
            Step.SLOT -> 3 + slotIdx
            Step.REVIEW -> totalSteps
        }

        // Screen coordinate: content position minus scroll.
        var y = pad - app.scrollY
        // Progress
        val titleSz = rc.sp(24)
        rc.text("Anki setup", pad, y + rc.textAscent(titleSz), titleSz, rc.textR, rc.textG, rc.textB)
        val stepLabel = "$stepNo / $totalSteps"
        val slSz = rc.sp(13)
        rc.text(stepLabel, rc.w - pad - rc.measureText(stepLabel, slSz),
            y + rc.textAscent(titleSz), slSz, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(titleSz) + rc.dp(10f)
        // Bar
        val bw = rc.w - pad * 2
        rc.solid(pad, y, bw, rc.dp(3f), rc.dimR, rc.dimG, rc.dimB, 0.3f)
        // The accent bar's length is the stepNo / totalSteps fraction.
        rc.solid(pad, y, bw * (stepNo / totalSteps.toFloat()), rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
        y += rc.dp(24f)

        val qSz = rc.sp(18)
        val q = when (step) {
            Step.DECK -> "Which deck should cards go to?"
            Step.MODEL -> "Which note type?"
            Step.SLOT -> slots()[slotIdx].question + " — which field?"
            Step.REVIEW -> "Review"
        }
        rc.text(q, pad, y + rc.textAscent(qSz), qSz, rc.textR, rc.textG, rc.textB)
        y += rc.textHeight(qSz) + rc.dp(4f)
        val hint = when (step) {
            Step.MODEL -> "The built-in note type needs no mapping."
            Step.SLOT -> "e.g.  " + slots()[slotIdx].sample
            else -> ""
        }
        if (hint.isNotEmpty()) {
            rc.text(hint, pad, y + rc.textAscent(slSz), slSz, rc.dimR, rc.dimG, rc.dimB)
            y += rc.textHeight(slSz)
        }
        y += rc.dp(12f)

        // Footer
        footerBtnH = rc.dp(52f)
        // 52dp buttons, a 0.6 × pad bottom margin, and 12dp above the buttons.
        footerTop = rc.h - footerBtnH - pad * 0.6f - rc.dp(12f)

        // Each branch returns the content bottom; drawChoices and drawReview add footer clearance,
        // drawMessage does not.
        y = when {
            // Retry re-runs loadLists.
            loadError.isNotEmpty() -> drawMessage(rc, y, loadError) { loadLists(app) }
            loading -> drawMessage(rc, y, "Reading AnkiDroid…")
            else -> when (step) {
                Step.DECK -> drawChoices(rc, y, decks, deck, initialSel = true) { deck = it }
                // The empty entry is prepended as the built-in option.
                Step.MODEL -> drawChoices(rc, y, listOf("") + models, model, initialSel = true,
                    labelFor = { if (it.isEmpty()) "Oros Sentences (built-in)" else it }) {
                    // A different pick drops the fields, placement and stored map so SLOT reloads
                    // for it; re-picking the same model keeps them.
                    if (it != model) {
                        model = it; fields = emptyList(); placement = null; savedFieldMap = emptyMap()
                    }
                }
                Step.SLOT -> {
                    val p = placement
                    // Reads the local snapshot, since a worker may replace placement at any time.
                    if (fieldsLoading || fields.isEmpty() || p == null)
                        drawMessage(rc, y, "Reading fields…")
                    else {
                        val slot = slots()[slotIdx].key
                        drawChoices(rc, y, listOf(NOWHERE) + fields,
                            p.fieldFor(slot),
                            initialSel = true,
                            labelFor = { if (it == NOWHERE) "Nowhere  (don't write this)" else it },
                            noteFor = { f ->
                                val holder = if (f == NOWHERE) null else p.slotIn(f)
                                if (holder != null && holder != slot) "← $holder" else ""
                            }) { f -> if (f.isEmpty()) p.place(slot, NOWHERE) else p.place(slot, f) }
                    }
                }
                Step.REVIEW -> drawReview(rc, app, y)
            }
        }

        // Adding scrollY back turns the screen-relative bottom into content height, footer
        // clearance included.
        app.contentHeight = app.scrollY + y

        drawFooter(rc, app)
        // Cleared after the first frame of a step so initial focus is requested only once.
        focusSeedPending = false
    }

    /** A focusable row is only interactive above the footer; one that would
        sit under the Back/Next bar is hidden by it. */
    private fun underFooter(y: Float, h: Float): Boolean = y + h > footerTop

    /**
     * The Retry button is always painted, but it is registered as focusable only when it is clear
     * of the footer.
     */
    private fun drawMessage(rc: RC, y0: Float, msg: String, retry: (() -> Unit)? = null): Float {
        var y = y0
        val sz = rc.sp(15)
        rc.text(msg, pad, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
        y += rc.textHeight(sz) + rc.dp(16f)
        if (retry != null) {
            val label = "Retry"
            val w = rc.measureText(label, sz) + rc.dp(32f)
            val h = rc.dp(44f)
            val ok = !underFooter(y, h)
            // With ok false the short-circuit skips registration, so a hidden button cannot be
            // focused.
            val f = ok && rc.focusable("retry", pad, y, w, h, initial = focusSeedPending) { retry() }
            rc.solid(pad, y, w, h, rc.panelR, rc.panelG, rc.panelB)
            if (f || rc.eink) rc.border(pad, y, w, h, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
            rc.text(label, rc.dp(16f) + pad, y + (h + rc.textAscent(sz)) / 2f - rc.dp(2f), sz, rc.textR, rc.textG, rc.textB)
            y += h
        }
        return y
    }

    /** Radio-style list. Returns the content bottom, padded to clear the footer. */
    private fun drawChoices(rc: RC, y0: Float, options: List<String>, selected: String,
                            initialSel: Boolean = false, labelFor: (String) -> String = { it },
                            noteFor: (String) -> String = { "" }, sub: (String) -> String = { "" },
                            onPick: (String) -> Unit): Float {
        // Row ids are "opt_" plus the index, so ids repeat across steps; goTo resets the focus
        // manager between steps.
        var y = y0
        val sz = rc.sp(16)
        val subSz = rc.sp(13)
        val rx = pad - rc.dp(8f); val rw = rc.w - pad * 2 + rc.dp(16f)
        options.forEachIndexed { i, opt ->
            val id = "opt_$i"
            rowYById[id] = y
            val isSel = opt == selected
            // Only rows above the footer are interactive. A row counts while its top half is, so
            // focusing the last such row scrolls the next one into view.
            val f = !underFooter(y, rowH * 0.5f) &&
                rc.focusable(id, rx, y, rw, rowH, initial = focusSeedPending && initialSel && isSel) { onPick(opt) }
            if (f) {
                // The fill pulses between 0.10 and 0.20 alpha; on e-ink it stays at 0.15.
                val pa = if (rc.eink) 0.15f else 0.15f + sin(animTime * 4f) * 0.05f
                rc.solid(rx, y, rw, rowH, rc.accentR, rc.accentG, rc.accentB, pa)
                rc.border(rx, y, rw, rowH, rc.dp(3f), rc.accentR, rc.accentG, rc.accentB)
            }
            // Radio dot
            val dotR = rc.dp(9f)
            val dx = pad + dotR; val dy = y + rowH / 2f
            rc.border(dx - dotR, dy - dotR, dotR * 2, dotR * 2, rc.dp(1.5f),
                if (isSel) rc.accentR else rc.dimR, if (isSel) rc.accentG else rc.dimG, if (isSel) rc.accentB else rc.dimB)
            if (isSel) rc.solid(dx - dotR * 0.55f, dy - dotR * 0.55f, dotR * 1.1f, dotR * 1.1f,
                rc.accentR, rc.accentG, rc.accentB)
            val tx = pad + dotR * 2 + rc.dp(16f)
            val s = sub(opt); val note = noteFor(opt)
            // Only a non-empty sub line switches to the two-line layout with clipped secondary
            // text.
            if (s.isEmpty()) {
                rc.text(labelFor(opt), tx, dy + rc.textAscent(sz) / 2f - rc.dp(1f), sz, rc.textR, rc.textG, rc.textB)
            } else {
                rc.text(labelFor(opt), tx, y + rc.dp(8f) + rc.textAscent(sz), sz, rc.textR, rc.textG, rc.textB)
                rc.textClipped(s, tx, y + rc.dp(30f) + rc.textAscent(subSz), subSz,
                    rc.w - pad - tx - rc.dp(8f), rc.dimR, rc.dimG, rc.dimB)
            }
            if (note.isNotEmpty()) {
                val nw = rc.measureText(note, subSz)
                rc.text(note, rc.w - pad - nw, dy + rc.textAscent(subSz) / 2f - rc.dp(1f),
                    subSz, rc.dimR, rc.dimG, rc.dimB, 0.8f)
            }
            rc.solid(pad, y + rowH - rc.dp(1f), rc.w - pad * 2, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.2f)
            y += rowH
        }
        // Adds the footer band plus one row, so the last row can scroll fully above the footer.
        return y + (rc.h - footerTop) + rowH // clear the footer so it never covers the last row
    }

    /**
     * Lists every field with its slot's question; unmapped fields show "—" dimmed, and slots left
     * unplaced are listed as not written.
     */
    private fun drawReview(rc: RC, app: App, y0: Float): Float {
        var y = y0
        val sz = rc.sp(15)
        val vSz = rc.sp(14)
        val lh = rc.dp(30f)
        fun line(k: String, v: String, dim: Boolean = false) {
            rc.text(k, pad, y + rc.textAscent(sz), sz, rc.dimR, rc.dimG, rc.dimB)
            val vw = rc.measureText(v, vSz)
            val (r, g, b) = if (dim) Triple(rc.dimR, rc.dimG, rc.dimB) else Triple(rc.textR, rc.textG, rc.textB)
            rc.textClipped(v, (rc.w - pad - vw).coerceAtLeast(pad + rc.dp(120f)),
                y + rc.textAscent(vSz), vSz, rc.w - pad * 2 - rc.dp(120f), r, g, b)
            y += lh
        }
        line("Deck", deck)
        line("Note type", if (model.isEmpty()) "Oros Sentences (built-in)" else model)
        if (model.isNotEmpty()) {
            y += rc.dp(8f)
            val p = placement
            if (p != null) {
                val m = p.toFieldMap()
                for (f in fields) {
                    val slot = m[f] ?: AnkiPlacement.EMPTY
                    line("  $f", AnkiPlacement.question(slot) ?: "—", slot == AnkiPlacement.EMPTY)
                }
                val skipped = p.unplaced()
                if (skipped.isNotEmpty()) {
                    y += rc.dp(6f)
                    line("Not written", skipped.joinToString(", "), true)
                }
            }
        }
        // Test button
        y += rc.dp(16f)
        val tl = "Create test card"
        val tw = rc.measureText(tl, sz) + rc.dp(32f)
        val th = rc.dp(44f)
        // Recorded so focusing the test button scrolls it into view.
        rowYById["test"] = y
        val tok = !underFooter(y, th)
        val tf = tok && rc.focusable("test", pad, y, tw, th, initial = focusSeedPending) { testCard(app) }
        rc.solid(pad, y, tw, th, rc.panelR, rc.panelG, rc.panelB)
        if (tf || rc.eink) rc.border(pad, y, tw, th, rc.dp(2f), rc.accentR, rc.accentG, rc.accentB)
        rc.text(tl, rc.dp(16f) + pad, y + (th + rc.textAscent(sz)) / 2f - rc.dp(2f), sz, rc.textR, rc.textG, rc.textB)
        if (testStatus.isNotEmpty()) {
            // The status is clipped to the space to the right of the button.
            rc.textClipped(testStatus, pad + tw + rc.dp(12f), y + (th + rc.textAscent(vSz)) / 2f - rc.dp(2f),
                vSz, rc.w - pad * 2 - tw - rc.dp(12f), rc.dimR, rc.dimG, rc.dimB)
        }
        y += th
        return y + (rc.h - footerTop) + rowH
    }

    private fun drawFooter(rc: RC, app: App) {
        val bh = footerBtnH; val ts = rc.sp(16)
        // Button top; footerTop sits 12dp above it.
        val fy = rc.h - bh - pad * 0.6f
        // Opaque plate so scrolled content never shows through.
        rc.solid(0f, footerTop, rc.w, rc.h - footerTop, rc.bgR, rc.bgG, rc.bgB)
        rc.solid(pad, footerTop, rc.w - pad * 2, rc.dp(1f), rc.dimR, rc.dimG, rc.dimB, 0.3f)

        // On DECK the back button reads as cancel and leaves the wizard.
        val backLabel = if (step == Step.DECK) Lang.s("cancel") else "←  Back"
        val bbw = rc.dp(32f) + rc.measureText(backLabel, ts)
        val bf = rc.focusable("wiz_back", pad, fy, bbw, bh) {
            if (!back(app)) app.goBack()
        }
        rc.solid(pad, fy, bbw, bh, rc.panelR, rc.panelG, rc.panelB)
        if (bf || rc.eink) rc.border(pad, fy, bbw, bh, rc.dp(2f), rc.textR, rc.textG, rc.textB)
        rc.text(backLabel, pad + rc.dp(16f), fy + (bh + rc.textAscent(ts)) / 2f - rc.dp(2f), ts, rc.textR, rc.textG, rc.textB)

        // Loading or a load error blocks every step. DECK needs a deck, SLOT needs loaded fields
        // and a placement, and MODEL and REVIEW are otherwise free.
        val canNext = !loading && loadError.isEmpty() && when (step) {
            Step.DECK -> deck.isNotEmpty()
            Step.SLOT -> fields.isNotEmpty() && !fieldsLoading && placement != null
            else -> true
        }
        val nextLabel = if (step == Step.REVIEW) "Done  ✓" else "Next  →"
        val nbw = rc.measureText(nextLabel, ts) + rc.dp(32f)
        val nbx = rc.w - pad - nbw
        // Stays focusable while disabled; the press is ignored and the button is drawn at 35%
        // alpha.
        val nf = rc.focusable("wiz_next", nbx, fy, nbw, bh) { if (canNext) next(app) }
        val rA = if (canNext) 1f else 0.35f
        // On e-ink the fill is transparent and the border is always drawn.
        rc.solid(nbx, fy, nbw, bh, rc.accentR, rc.accentG, rc.accentB, if (rc.eink) 0f else 0.9f * rA)
        if (nf || rc.eink) rc.border(nbx, fy, nbw, bh, rc.dp(2f), rc.textR, rc.textG, rc.textB, rA)
        rc.text(nextLabel, nbx + rc.dp(16f), fy + (bh + rc.textAscent(ts)) / 2f - rc.dp(2f), ts,
            if (rc.eink) rc.textR else 1f, if (rc.eink) rc.textG else 1f, if (rc.eink) rc.textB else 1f, rA)
    }

    override fun cleanup(app: App) {
        // Leaves scroll at the top for the next screen.
        app.scrollY = 0f
    }

    /**
     * Runs on the first draw only; the sizes are in dp and do not change afterwards.
     */
    private fun computeLayout(rc: RC) {
        pad = rc.dp(24f)
        rowH = rc.dp(56f)
        screenH = rc.h
        layoutDone = true
    }
}
