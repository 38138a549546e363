/*
 * Holds the Driver helpers shared by the job tests, plus the reader's end-to-end tests. peek()
 * reads private screen fields by reflection, and signedIn() builds a Driver logged in with Home's
 * server rows loaded. homeCard() and activate() find and run focus targets, polling until they
 * appear. The tests open a book from Home, sometimes installing the dictionary first through
 * withDictionary(). They then turn pages, tap words, mine a note, ask the AI, report analyses,
 * change fonts and sync reading progress, checking the screen's private state after each step.
 */
package com.jalnonia

import com.ichi2.anki.api.AnkiStore
import com.jalnonia.local.Books
import com.jalnonia.start.AnkiDroidHost
import com.jalnonia.start.Driver
import com.jalnonia.v2.ReaderPrefs
import com.jalnonia.v2.ReaderState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Reads a private field of a screen (what it shows), by name. */
internal fun Any.peek(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

/** A Driver signed in to the stand-in server, with Home's server rows loaded. */
internal fun signedIn(height: Int = 1920): Driver = Driver(height = height).also { d ->
    d.app.login("demo", "demo-pass") { _, _ -> }
    // The login callback is ignored; readiness is judged by the server books and the news index
    // both arriving within 20 s.
    check(d.waitFor(20000) { d.app.serverBooks.isNotEmpty() && d.app.newsIndex != null }) { d.status() }
}

/** Id of the Home card whose item matches. */
internal fun Driver.homeCard(pred: (OrosApi.LibraryItem) -> Boolean): String {
    // Each poll scans every Home feed; a later feed's match overwrites an earlier one, giving an
    // id of the form f<feed>-<item>.
    var id: String? = null
    waitFor(10000) {
        (app.state.peek("feeds") as List<*>).forEachIndexed { fi, f ->
            (f!!.peek("items") as List<*>).indexOfFirst { pred(it as OrosApi.LibraryItem) }.let { if (it >= 0) id = "f$fi-$it" }
        }
        id != null
    }
    // A card never found fails with the Driver's status.
    return id ?: error("no card: ${status()}")
}

/** What pressing SELECT on a focus target (or tapping it) runs. */
internal fun Driver.activate(id: String) {
    // Waits for a target with that id, runs the first one, then draws three frames so its effect
    // is visible.
    check(waitFor(10000) { app.lastFocusables.any { it.id == id } }) { "no $id: ${status()}" }
    app.lastFocusables.first { it.id == id }.action(); frames(3)
}

/** Bodies the app sent to the stand-in on one path. */
internal fun Driver.sent(method: String, path: String) =
    server.hits.filter { it.method == method && it.path == path }.map { JSONObject(String(it.body)) }

/** The dictionary, installed from the stand-in's sources; the reader's and the player's words come from it. */
internal fun Driver.withDictionary() {
    // Starts the install job directly with an empty callback, then waits up to two minutes for
    // ready packs and a stopped job.
    DictInstall.runForJob {}
    check(waitFor(120000) { DictPacks.ready() && !DictInstall.isRunning() }) { DictInstall.shortStatus() }
}

@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {
    private lateinit var d: Driver
    @After fun close() = d.close()

    /**
     * Valid only while the reader is the current screen; elsewhere the cast throws.
     */
    private val reader get() = d.app.state as ReaderState

    /** Home → the server book "月の話" → its page (downloading it) → Read. */
    private fun openTsuki() {
        d.activate(d.homeCard { it.id == "srv:tsuki" })
        assertEquals("BOOK", d.app.screen.name)
        // Read is only pressed once the book page reports loaded, which includes its download.
        check(d.waitFor(10000) { d.app.state.peek("loaded") == true })
        d.activate("read")
        check(d.waitFor(20000) { d.app.state is ReaderState && reader.pages.isNotEmpty() }) { d.status() }
    }

    private fun withDictionary() = d.withDictionary()

    /** Turns back to chapter one and taps 猫, the page's dictionary word. */
    private fun tapNeko() {
        d.key("DPAD_LEFT")
        // Word spans arrive from the dictionary later, so the test waits for the 猫 paragraph's
        // words, then draws two frames so their tap targets exist.
        check(d.waitFor(30000) { reader.paras.first { it.text.startsWith("猫") }.words?.isNotEmpty() == true })
        d.frames(2)
        // Word targets sit on layer 0 with ids starting with a NUL and tap; the second of them is
        // taken, and the card's term below confirms it is 猫.
        val word = d.app.lastFocusables.filter { it.layer == 0 && it.id.startsWith("\u0000tap") }.drop(1).first()
        d.tap(word.cx, word.cy)
        assertEquals("猫", (reader.peek("card") as com.jalnonia.v2.DictCard.Entry).term)
    }

    /** The card's left button: the flag (or, over an answer, the report); it follows the card's box. */
    private fun tapCardFlag() {
        val f = d.app.lastFocusables
        // The card box is the layer-10 target as wide as the screen less 40 density-scaled pixels;
        // its left button is the next target.
        val b = f[f.indexOfFirst { it.layer == 10 && it.w == d.width - 40 * d.app.density } + 1]
        d.tap(b.cx, b.cy)
    }

    @Test fun booksRowToPageDownloadAndReadAtSavedPosition() {
        d = signedIn()
        // The built-in shelf and its synopsis from the (stand-in) Wikipedia.
        d.activate(d.homeCard { it.title == "雨の日の図書館" })
        check(d.waitFor(10000) { d.app.state.peek("loaded") == true })
        assertTrue((d.app.state.peek("info") as com.jalnonia.local.BookInfo.Info).synopsis.contains("図書館"))
        d.key("BACK")
        openTsuki()
        // Opening the book downloaded it, so it now resolves to a local copy.
        assertTrue(Books.isLocal(Books.resolve(d.app, "srv:tsuki")!!))
        // The server's saved place is chapter 2 (offset 3): the reader opens on that chapter's page.
        assertEquals(1, reader.pages[reader.peek("page") as Int].chapter)
    }

    @Test fun pagesAndScrollsInLinesAndColumns() {
        d = signedIn(height = 1400)   // a short screen: a chapter is more than a screenful
        ReaderPrefs.save(d.ctx, ReaderPrefs(fontSize = 34, lineGap = 2.6f))   // big type: more than a screenful
        d.activate(d.homeCard { it.title == "雨の日の図書館" })   // the built-in book, three chapters
        check(d.waitFor(10000) { d.app.state.peek("loaded") == true })
        d.activate("read")
        check(d.waitFor(20000) { d.app.state is ReaderState && reader.pages.size >= 3 }) { d.status() }
        // Reads the current page index afresh on each call.
        val page = { reader.peek("page") as Int }
        d.key("DPAD_RIGHT"); assertEquals(1, page())
        d.drag(900f, 900f, 100f, 900f)          // finger to the left: the next page of lines
        assertEquals(2, page())
        d.key("DPAD_LEFT"); assertEquals(1, page())
        // The sheet ends with the chips 横書き 縦書き | なし あり | スクロール ページ.
        fun chip(fromEnd: Int) { d.key("MENU"); d.app.lastFocusables.let { f -> d.tap(f[f.size - fromEnd].cx, f[f.size - fromEnd].cy) }; d.key("MENU") }
        chip(5)
        assertTrue(ReaderPrefs.load(d.ctx).vertical)
        val before = page()
        d.drag(100f, 900f, 900f, 900f)          // columns run right to left: finger to the right turns on
        assertEquals(before + 1, page())
        chip(2)
        assertEquals(false, ReaderPrefs.load(d.ctx).paginate)
        // In scrolling columns the offset is horizontal, and its direction depends on where the
        // view starts.
        val x0 = reader.peek("scrollX") as Float
        // Scrolling columns moves along x (toward the start when the view stands at the far end).
        if (x0 > 0f) d.drag(700f, 900f, 100f, 900f) else d.drag(100f, 900f, 700f, 900f)
        assertTrue(reader.peek("scrollX") as Float != x0)
        chip(6)
        // Back in horizontal lines, scrolling moves the app's scrollY instead.
        val y0 = d.app.scrollY
        d.drag(500f, 1500f, 500f, 900f)         // scrolling lines moves the page up
        assertTrue(d.app.scrollY > y0)
    }

    @Test fun furiganaAndTapWordOpensCard() {
        d = signedIn(); withDictionary(); openTsuki()
        tapNeko()
        // The book's own ruby on 月 and the dictionary's readings are both furigana runs.
        val p = reader.paras.first { it.text == "月が出た。" }
        // つき comes from the book's ruby and ねこ from the dictionary.
        assertTrue(p.furi.any { it.reading == "つき" })
        assertTrue(reader.paras.first { it.text.startsWith("猫") }.furi.any { it.reading == "ねこ" })
    }

    @Test fun mineWordToChosenDeckThenAlreadyInAnki() {
        d = signedIn(); withDictionary()
        // The deck chosen before mining decides where the note goes.
        d.app.ankiDeckName = "読書"
        openTsuki(); tapNeko()
        d.key("BUTTON_X")                      // asks for AnkiDroid's permission first
        // The host grants the permission that the first press asked for.
        assertTrue(AnkiDroidHost.allow(d.activity))
        d.key("BUTTON_X")
        check(d.waitFor(5000) { reader.mineState == 2 })
        val store = AnkiStore.get()
        val note = store.notes().single()
        assertTrue(note.fields.any { it.contains("猫") })
        // The note's first card is looked up by deck id and must sit in the chosen deck.
        assertEquals("読書", store.decks()[store.cardsOf(note.id).first().deckId])
        // A third press finds the note already stored: a toast, and no second note.
        d.key("BUTTON_X")
        check(d.waitFor(5000) { Diag.toastMsg == "Already in Anki: 猫" })
        assertEquals(1, store.notes().size)
    }

    @Test fun askAiThenReportTheAnswer() {
        d = signedIn(); withDictionary(); openTsuki(); tapNeko()
        // The AI is offered only once available() reports true for this app.
        check(d.waitFor(5000) { reader.ai.available(d.app) })
        d.key("MENU")
        check(d.waitFor(10000) { reader.ai.answerShown })
        // The explain request carried the tapped word.
        assertEquals("猫", d.sent("POST", "/api/ai/explain").single().getString("word"))
        tapCardFlag()                           // the report button, while an answer shows
        d.choose(2)
        check(d.waitFor(10000) { reader.ai.reportState == 2 }) { d.status() }
        // The report goes to the path of Ai.reportUrl and carries the chosen reason.
        assertEquals("wrong", d.sent("POST", java.net.URI(Ai.reportUrl).path).single().getString("reason"))
    }

    @Test fun reportWrongAnalysis() {
        d = signedIn(); withDictionary(); openTsuki(); tapNeko()
        tapCardFlag()
        check(d.waitFor(10000) { reader.peek("flagState") == 2 })
        val flag = d.sent("POST", "/api/engine/flags").single()
        // The flag sends the tapped surface and the whole sentence as cue_text.
        assertEquals(listOf("猫", "猫は窓を見た。"), listOf(flag.getString("surface"), flag.getString("cue_text")))
    }

    @Test fun changeFontThenDefaultOnExit() {
        d = signedIn(); openTsuki()
        d.key("MENU")
        // Font chips come right after the size row's 2 buttons and 21 steps (and the two sheet catch-alls).
        val chip = d.app.lastFocusables.let { f -> f[f.indexOfFirst { it.layer == 10 && it.x == 0f && it.w == d.width.toFloat() } + 2 + 2 + 21 + 1] }
        // Picking font index 1 both saves the preference and switches the renderer's font.
        d.tap(chip.cx, chip.cy); d.frames(3)
        assertEquals(1, ReaderPrefs.load(d.ctx).fontIdx)
        assertEquals(1, d.app.sdfFontIdx)
        d.key("BACK"); d.key("BACK")
        // Leaving the reader puts the renderer back on font 0.
        assertEquals(0, d.app.sdfFontIdx)
    }

    @Test fun progressSavedLocallyAndSyncedNewestWins() {
        d = signedIn(); openTsuki()
        d.key("DPAD_LEFT")                      // a page turn saves at once
        check(d.waitFor(5000) { d.sent("PUT", "/api/books/tsuki/progress").isNotEmpty() })
        val put = d.sent("PUT", "/api/books/tsuki/progress").last()
        // The page turn back to the start saved offset 0.
        assertEquals(0, put.getInt("charOffset"))
        val ref = Books.resolve(d.app, "srv:tsuki")!!
        // The server row is now as new as the local one, so the local place stands…
        assertEquals(0, Books.progress(d.app, ref)!!.charOffset)
        // …until another device saves a newer one.
        d.app.api!!.putBookProgress("tsuki", OrosApi.BookProgress(1, 2, put.getLong("updatedAt") + 60))
        // The server entry's updatedAt is 60 more than the saved one, so progress() takes offset 2
        // from the server.
        assertEquals(2, Books.progress(d.app, ref)!!.charOffset)
        assertEquals(2, com.jalnonia.local.Library.db().bookProgress(ref.key)!!.charOffset)   // and kept locally
    }
}
