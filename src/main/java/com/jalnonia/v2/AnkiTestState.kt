/*
 * Runs a diagnostic pass over the AnkiDroid content API on a background thread and shows its log
 * as a scrolling text screen. The init method starts that thread, which checks availability and
 * permission, lists models with their fields and the decks, looks up the "Oros Sentences" model
 * and the target deck, then searches duplicates for fixed terms and dumps each matching note's
 * card rows. Every step reports through log, which appends to lines, and draw renders the newest
 * of those lines each frame.
 */
package com.jalnonia.v2

import android.net.Uri
import android.util.Log
import com.ichi2.anki.api.AddContentApi
import com.jalnonia.AnkiHelper
import kotlin.concurrent.thread

class AnkiTestState : GameState {
    private var done = false
    // Written by the test thread while draw reads it, so a copy-on-write list.
    @Volatile private var lines: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    override fun init(app: App) {
        // The tests run on their own thread, so update and draw keep running while the content
        // provider calls block.
        thread { runTests(app) }
    }

    private fun log(msg: String) {
        Log.d("AnkiTest", msg)
        // Each message goes both to Logcat under the AnkiTest tag and to lines, which draw reads.
        lines.add(msg)
    }

    private fun runTests(app: App) {
        log("=== AnkiDroid API Test ===")
        val helper = AnkiHelper(app.context)
        // Each early failure logs a FAIL line and sets done before returning, so the on-screen log
        // ends at that line.
        if (!helper.isAvailable()) { log("FAIL: AnkiDroid not installed"); done = true; return }
        if (!helper.hasPermission()) { log("FAIL: no permission"); done = true; return }
        log("OK: AnkiDroid available + permission granted")

        val api = AddContentApi(app.context)

        // List models
        val models = api.getModelList(1) // minimumFields = 1
        if (models == null) { log("FAIL: getModelList returned null"); done = true; return }
        log("Models (${models.size}):")
        for ((id, name) in models) {
            log("  $id → $name")
            try {
                // A field-list error for one model is logged and the loop moves on to the next
                // model.
                val fields = api.getFieldList(id)
                if (fields != null) log("    fields: ${fields.toList()}")
            } catch (e: Exception) { log("    fields: ERROR $e") }
        }

        // Find our model
        val modelId = models.entries.find { it.value == "Oros Sentences" }?.key
        if (modelId == null) { log("FAIL: model 'Oros Sentences' not found"); done = true; return }
        log("OK: model 'Oros Sentences' id=$modelId")

        // List decks
        val decks = api.getDeckList()
        if (decks == null) { log("FAIL: deckList returned null"); done = true; return }
        log("Decks (${decks.size}):")
        for ((did, dname) in decks) log("  $did → $dname")

        val targetDeck = app.ankiDeckName
        val deckId = decks.entries.find { it.value == targetDeck }?.key
        // A missing deck is only logged, because the duplicate search below uses modelId and not
        // deckId.
        log("Target deck: '$targetDeck' → id=${deckId ?: "NOT FOUND"}")

        // Test dupe search for several terms
        val testTerms = listOf("飲む", "見切れる", "暗やみ", "食べる", "NONEXISTENT_WORD_12345")
        val cr = app.context.contentResolver

        for (term in testTerms) {
            log("--- Search: '$term' ---")
            val dupes = api.findDuplicateNotes(modelId, term)
            // Null and empty results are logged differently, so the output shows whether the API
            // failed or simply found nothing.
            if (dupes == null) { log("  findDuplicateNotes returned null"); continue }
            if (dupes.isEmpty()) { log("  no dupes found"); continue }

            log("  ${dupes.size} dupe(s) found")
            for (note in dupes) {
                log("  note id=${note.id} key='${note.key}' tags=${note.tags}")
                val fields = note.fields
                log("  fields: ${fields?.toList()}")

                // Query cards
                val cardUri = Uri.parse("content://com.ichi2.anki.flashcards/notes/${note.id}/cards")
                try {
                    val cursor = cr.query(cardUri, null, null, null, null)
                    // This continue skips to the next duplicate note.
                    if (cursor == null) { log("  cards cursor: null"); continue }
                    val count = cursor.count
                    val cols = cursor.columnNames
                    log("  cards: $count rows, columns=${cols.toList()}")
                    while (cursor.moveToNext()) {
                        val row = mutableMapOf<String, String>()
                        for (i in 0 until cursor.columnCount) {
                            val colName = cursor.getColumnName(i)
                            // A column that cannot be read as a string shows as "?", so one bad
                            // column does not abort the whole row.
                            val value = try { cursor.getString(i) ?: "null" } catch (_: Exception) { "?" }
                            row[colName] = value
                        }
                        log("  card: $row")
                    }
                    cursor.close()
                } catch (e: Exception) {
                    log("  cards query error: ${e.message}")
                }
            }
        }

        log("=== Test Complete ===")
        done = true
    }

    override fun update(app: App, touches: List<Touch>, actions: List<Action>) {
        // Only BACK is handled here, and touches are ignored.
        for (a in actions) if (a == Action.BACK) app.goBack()
    }

    override fun draw(app: App, rc: RC) {
        rc.bg()
        val fontSize = rc.sp(12)
        var ty = rc.dp(24f)
        // At most 30 lines are drawn, starting at 24dp and 16dp apart. takeLast iterates a
        // consistent snapshot of the copy-on-write list even while the test thread appends.
        for (line in lines.takeLast(30)) {
            rc.text(line, rc.dp(16f), ty, fontSize, 0.8f, 0.8f, 0.8f)
            ty += rc.dp(16f)
        }
    }

    override fun cleanup(app: App) {}
}
