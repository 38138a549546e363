/*
 * Adds mined sentence notes to AnkiDroid through AddContentApi and its content provider. addCard
 * drives the flow: it checks that AnkiDroid is installed and the permission is granted, skips a
 * term already in the target deck, and resolves the deck. It then uses either the note type and
 * field-to-slot mapping saved in SharedPreferences or the built-in model, which it creates with
 * font-bearing CSS if missing. Screenshot and audio files are shared through the app's
 * FileProvider and stored as AnkiDroid media, and the returned references fill the field array
 * passed to addNote. Results come back as Result subtypes, and caught lookup or media failures are
 * reported to Diag.
 */
package com.jalnonia

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ichi2.anki.api.AddContentApi
import org.json.JSONObject

/**
 * Integration with AnkiDroid via the official AddContentApi.
 *
 * Flow:
 *  1. Check if AnkiDroid is installed
 *  2. Check/request READ_WRITE_DATABASE permission
 *  3. Get or create the "Oros Mining" deck
 *  4. Get or create the "Oros Sentences" model with custom fields + CSS
 *  5. Add media (screenshot + audio) and add the note
 */
class AnkiHelper(val context: Context) {

    companion object {
        /**
         * The Activity's permission result callback compares against this code to recognise this
         * request.
         */
        const val PERMISSION_REQUEST_CODE = 9001

        /**
         * addCard uses this deck when no deck name is given, and getOrCreateDeck creates it if it
         * is missing.
         */
        const val DEFAULT_DECK = "Oros Mining"
        /**
         * getOrCreateModel looks up and creates the built-in model under this name, and
         * activeModelName falls back to it when no mapping is saved.
         */
        const val MODEL_NAME = "Oros Sentences"

        // Fields of the built-in note type, in order
        val FIELDS = arrayOf(
            "Front", "Back", "Add Reverse", "Sentence", "Sentence No Word",
            "Reading", "Kanji", "Screenshot", "Audio", "tags",
            "chatgpt", "qwen-translate", "qwen-nuance"
        )

        // Card templates and styling of the built-in note type

        private val CARD_NAMES = arrayOf("Card 1")

        /**
         * The script copies the hidden Sentence field's HTML into #sentence with every <br>
         * removed, replacing the placeholder text when the card renders. The screenshot, ruby
         * readings, translation and nuance use visibility:hidden, so they keep their space while
         * hidden.
         */
        private val QFMT = arrayOf(
            "<div class=\"image-wrapper\">{{Screenshot}}</div>\n\n<div class=\"reading\">{{furigana:Reading}}</div>\n<div class=\"nuance\">{{qwen-nuance}}</div>\n\n<hr>\n\n<div id=\"sentence\" class=\"sentence\">test</div>\n<div class=\"translation\">{{qwen-translate}}</div>\n\n<div id=\"source_sentence\">{{Sentence}}</div>\n\n<script>\n  var raw = document.getElementById(\"source_sentence\").innerHTML;\n  var clean = raw.replace(/<br\\s*\\/?>/gi, '');\ndocument.getElementById(\"sentence\").innerHTML = clean;\n</script>"
        )

        /**
         * The back repeats the front and adds a style block that makes the hidden elements
         * visible. Because visibility keeps layout space, revealing the answer does not shift the
         * front's content.
         */
        private val AFMT = arrayOf(
            "{{FrontSide}}\n\n{{Audio}}\n\n<style>\nrt, .image-wrapper, .translation, .nuance {\n  visibility: visible;\n}\n</style>"
        )

        private const val FONT_FILE = "_KleeOne-Regular.ttf"

        /**
         * This is sent to AnkiDroid only when the model is created. An existing model is returned
         * by id as it is, so later changes here do not reach it.
         */
        private val CSS = """@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }

.card {
  font-size: 20px;
  text-align: center;
}

#source_sentence { display: none; }

.audio {
  display: none;
}

.card, div, html {
margin: 0;
  padding: 0;
  font-family: "KleeOne", serif !important;
}

.image-wrapper {
  visibility:hidden;
  margin: 0;
  padding: 0;
}

.image-wrapper img {
  	max-height: 29vh;
}

hr {
  display: block !important;
  border: none !important;
  border-top: 1px solid #888 !important;
  margin: 5px auto !important;
  width: 95% !important;
  opacity: 1 !important;
}

.reading {
  font-size: 70px;
 }

.sentence {
  font-size: 32px;
  text-align: left;
}

.reading {
  min-height: 80px;
  display: block;
}

.translation, .nuance {
  visibility: hidden;
  min-height: 60px;
  display: block;
}

.nuance {
  font-size: 24px;
}

.translation {
  font-size: 22px;
  text-align: left;
  margin-top: 5px;
}

rt {
  visibility: hidden;
}"""
    }

    // ── Mapping load ──────────────────────────────────────────────

    /**
     * Load the user-configured mapping. Returns null if no note type
     * has been chosen.
     */
    fun loadMapping(): Pair<String, Map<String, String>>? {
        // anki_model holds the chosen note type name, and anki_map holds a JSON object that maps
        // each field name to a slot name.
        val prefs = context.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        val modelName = prefs.getString("anki_model", "") ?: ""
        // A missing or empty name means built-in model mode.
        if (modelName.isEmpty()) return null
        val slots = mutableMapOf<String, String>()
        try {
            val raw = prefs.getString("anki_map", "{}") ?: "{}"
            val obj = JSONObject(raw)
            // If the JSON is malformed, the error is reported and whatever slots were read before
            // it are kept; the model name is still returned.
            for (k in obj.keys()) slots[k] = obj.getString(k)
        } catch (e: Exception) { Diag.report("anki:map", e) }
        // For example, anki_model "Mining" with anki_map {"Expression":"word"} gives ("Mining",
        // {Expression=word}).
        return modelName to slots
    }

    /** Try to guess the slot value for a field name. */
    fun guessSlot(field: String): String {
        val f = field.lowercase()
        // The first matching branch wins, so order matters. "SentenceReading" becomes
        // sentence-furigana before the plain reading test, "SentenceAudio" becomes audio, "Back"
        // becomes definition, and "Front" becomes word. A name that matches nothing gets
        // AnkiPlacement.EMPTY.
        return when {
            f.contains("audio") || f.contains("sound") -> "audio"
            f.contains("image") || f.contains("picture") || f.contains("screenshot") -> "screenshot"
            (f.contains("sentence") || f.contains("example")) && (f.contains("furigana") || f.contains("reading")) -> "sentence-furigana"
            f.contains("furigana") || f.contains("reading") -> "reading"
            f.contains("meaning") || f.contains("definition") || f.contains("gloss") || f.contains("back") -> "definition"
            f.contains("cloze") || f.contains("blank") -> "sentence-blank"
            f.contains("translation") || f.contains("english") || f.contains("sentencemeaning") -> "sentence-translation"
            f.contains("jlpt") || f.contains("level") -> "jlpt"
            f.contains("sentence") || f.contains("example") || f.contains("context") -> "sentence"
            f.contains("source") -> "source"
            f.contains("word") || f.contains("expression") || f.contains("vocab") || f.contains("front") || f.contains("target") -> "word"
            else -> AnkiPlacement.EMPTY
        }
    }

    /**
     * A slot not listed here yields an empty field, including null for a field missing from the
     * mapping. sentence-blank replaces every occurrence of the expression: "a cat sat" with "cat"
     * becomes "a ___ sat". sentence-furigana falls back to the plain sentence when no furigana is
     * present.
     */
    private fun slotValue(slot: String?, card: CardData, screenshotRef: String, audioRef: String): String {
        return when (slot) {
            "word" -> card.expression
            "reading" -> card.reading
            "definition" -> card.meaning
            "sentence" -> card.sentence
            "sentence-furigana" -> card.sentenceFurigana.ifEmpty { card.sentence }
            "jlpt" -> card.jlpt
            "sentence-blank" -> card.sentence.replace(card.expression, "___")
            "sentence-translation" -> card.sentenceTranslation
            "screenshot" -> screenshotRef
            "audio" -> audioRef
            "source" -> card.source
            else -> ""
        }
    }

    /**
     * A null file skips that media upload and leaves its field empty.
     */
    data class CardData(
        val expression: String,
        val reading: String,
        val meaning: String,
        val sentence: String,
        val source: String,
        val screenshotFile: java.io.File? = null,
        val audioFile: java.io.File? = null,
        val sentenceFurigana: String = "",
        val jlpt: String = "",
        val sentenceTranslation: String = ""
    )

    /**
     * Duplicate carries the id of the note already found in the target deck.
     */
    sealed class Result {
        data class Success(val noteId: Long) : Result()
        data class Duplicate(val noteId: Long) : Result()
        object NotInstalled : Result()
        object NoPermission : Result()
        data class Error(val message: String) : Result()
    }

    private val api = AddContentApi(context)

    /** Slot names a note field can be mapped to. */
    val SLOTS = arrayOf(
        AnkiPlacement.EMPTY, "word", "reading", "definition", "sentence", "sentence-furigana",
        "sentence-blank", "sentence-translation", "jlpt", "screenshot", "audio", "source"
    )

    /** Check if AnkiDroid is installed. */
    fun isAvailable(): Boolean {
        // A non-null package name means an AnkiDroid build that exposes this API is installed.
        return AddContentApi.getAnkiDroidPackageName(context) != null
    }

    /** Check if we have the required permission. */
    fun hasPermission(): Boolean {
        // This is a runtime permission, so addCard returns NoPermission until the user grants it
        // through requestPermission.
        return ContextCompat.checkSelfPermission(
            context, "com.ichi2.anki.permission.READ_WRITE_DATABASE"
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Request the permission (call from Activity). */
    fun requestPermission(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf("com.ichi2.anki.permission.READ_WRITE_DATABASE"),
            PERMISSION_REQUEST_CODE
        )
    }

    // ── Queries ──────────────────────────────────────────────────────

    /** Models currently loaded in AnkiDroid. */
    fun listModels(): Map<Long, String> {
        // Models are requested with a minimum of one field. A null answer from the API becomes an
        // empty map, so callers see no models rather than an error.
        return api.getModelList(1) ?: emptyMap()
    }

    fun listDecks(): Map<Long, String> {
        return api.getDeckList() ?: emptyMap()
    }

    fun getModelFields(modelId: Long): List<String> {
        return api.getFieldList(modelId)?.toList() ?: emptyList()
    }

    fun findModelByName(name: String): Long? {
        // If two models share a name, the first in map iteration order wins.
        return listModels().entries.firstOrNull { it.value == name }?.key
    }

    fun findDeckByName(name: String): Long? {
        return listDecks().entries.firstOrNull { it.value == name }?.key
    }

    // ── Duplicate detection (any deck) ─────────────────────────────

    data class FoundNote(val noteId: Long, val key: String, val fields: List<String>, val tags: Set<String>)

    /** Name of the note type this app writes to, whatever its source. */
    fun activeModelName(): String = loadMapping()?.first ?: MODEL_NAME

    /** All notes (across all decks) of the note type that AnkiDroid reports as duplicates of this term; empty list if the note type is not found. */
    fun findDuplicates(term: String, modelName: String = activeModelName()): List<FoundNote> {
        // Duplicates are searched only in the note type addCard will write to, because the default
        // is activeModelName.
        val modelId = findModelByName(modelName) ?: return emptyList()
        val dupes = api.findDuplicateNotes(modelId, term) ?: return emptyList()
        // Null field arrays or tag sets from the API become empty collections.
        return dupes.map { FoundNote(it.id, it.key, it.fields?.toList() ?: emptyList(), it.tags ?: emptySet()) }
    }

    /** Duplicate note that has at least one card in the target deck (null = safe to add). */
    fun findInDeck(term: String, deckName: String): FoundNote? {
        val dupes = findDuplicates(term)
        if (dupes.isEmpty()) return null
        // If the deck does not exist, no card can be in it, so the term counts as safe to add.
        val deckId = findDeckByName(deckName) ?: return null
        val cr = context.contentResolver
        for (d in dupes) {
            // Each duplicate note's cards are read from AnkiDroid's provider. The deck id column
            // is found by name, accepting three spellings case-insensitively.
            val uri = android.net.Uri.parse("content://com.ichi2.anki.flashcards/notes/${d.noteId}/cards")
            try {
                cr.query(uri, null, null, null, null)?.use { c ->
                    val didIdx = c.columnNames.indexOfFirst {
                        it.equals("did", true) || it.equals("deckId", true) || it.equals("deck_id", true)
                    }
                    // Without a deck id column, the note cannot be matched and is treated as not
                    // in the deck.
                    if (didIdx >= 0) {
                        // A note whose cards are all in other decks does not block the add; the
                        // first card in this deck returns its note.
                        while (c.moveToNext()) if (c.getLong(didIdx) == deckId) return d
                    }
                }
            } catch (e: Exception) { Diag.report("anki:dupes", e) }
        }
        return null
    }

    // ── Add note ────────────────────────────────────────────────────

    fun addCard(card: CardData, deckName: String = DEFAULT_DECK): Result {
        // These checks run before any provider call, and NotInstalled takes precedence over
        // NoPermission.
        if (!isAvailable()) return Result.NotInstalled
        if (!hasPermission()) return Result.NoPermission

        // Duplicate guard — any occurrence of the term in this deck skips the add
        findInDeck(card.expression, deckName)?.let { return Result.Duplicate(it.noteId) }

        // The deck is resolved before the model, so a model failure below can still leave a newly
        // created, empty deck.
        val deckId = getOrCreateDeck(deckName)
            ?: return Result.Error("Failed to create deck")

        val mapping = loadMapping()
        val modelId: Long
        val fieldNames: List<String>
        if (mapping != null) {
            // User-configured mode — the note type and field order come from
            // what the player picked on the setup screen
            modelId = findModelByName(mapping.first)
                ?: return Result.Error("note type '${mapping.first}' not found in AnkiDroid")
            // The field list sets the length and order of the value array, so it matches the note
            // type's field count.
            fieldNames = getModelFields(modelId)
            if (fieldNames.isEmpty()) return Result.Error("note type '${mapping.first}' has no fields")
        } else {
            // Built-in "Oros Sentences" model, auto-created on first use
            modelId = getOrCreateModel()
                ?: return Result.Error("Failed to create model")
            // The built-in branch builds a fixed 13-value array below, so no field list is
            // fetched.
            fieldNames = emptyList()
        }

        // Add media if available
        var screenshotRef = ""
        var audioRef = ""
        card.screenshotFile?.let { file ->
            try {
                // If the file is not under a path the fileprovider authority serves, this throws.
                // The error is caught and reported, and the reference stays empty.
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                // AnkiDroid's returned string, not this desired name, is what goes into the field.
                val desiredName = "oros_${System.currentTimeMillis()}.jpg"
                // Read access is granted only to the com.ichi2.anki package, so its provider can
                // open the URI.
                context.grantUriPermission("com.ichi2.anki", uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                screenshotRef = api.addMediaFromUri(uri, desiredName, "image") ?: ""
                if (screenshotRef.isEmpty()) Diag.report("anki:media", null, "AnkiDroid stored no screenshot")
            } catch (e: Exception) { Diag.report("anki:media", e, "screenshot ${file.name}") }
        }
        card.audioFile?.let { file ->
            try {
                val uri = androidx.core.content.FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                // The file's own extension is kept, or mp3 is used when it has none.
                val ext = file.extension.ifEmpty { "mp3" }
                val desiredName = "oros_${System.currentTimeMillis()}.$ext"
                context.grantUriPermission("com.ichi2.anki", uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
                audioRef = api.addMediaFromUri(uri, desiredName, "audio") ?: ""
                if (audioRef.isEmpty()) Diag.report("anki:media", null, "AnkiDroid stored no audio for ${file.name}")
            } catch (e: Exception) { Diag.report("anki:media", e, "audio ${file.name}") }
        }

        // Slot values in the model's own field order
        val sentenceNoWord = card.sentence.replace(card.expression, "___")
        // In mapped mode, each model field gets the value of its mapped slot, and unmapped fields
        // get "". The built-in array follows FIELDS positions, so card.source lands in the field
        // named tags.
        val fields = if (mapping != null) fieldNames.map { slotValue(mapping.second[it], card, screenshotRef, audioRef) }.toTypedArray()
            else arrayOf(
            card.expression,       // Front
            card.meaning,          // Back
            "",                    // Add Reverse
            card.sentence,         // Sentence
            sentenceNoWord,        // Sentence No Word
            card.reading,          // Reading
            card.expression,       // Kanji
            screenshotRef,         // Screenshot
            audioRef,              // Audio
            card.source,           // tags
            "",                    // chatgpt
            "",                    // qwen-translate
            ""                     // qwen-nuance
        )
        // Every note also gets the Anki tag "oros", separate from the tags field.
        val tags = mutableSetOf("oros")

        val noteId = api.addNote(modelId, deckId, fields, tags)

        // A null or non-positive id is treated as a failed add.
        return if (noteId != null && noteId > 0) Result.Success(noteId)
        else Result.Error("addNote returned null")
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private fun getOrCreateDeck(name: String): Long? {
        // A null deck list returns null, which addCard reports as an error, rather than attempting
        // to create a deck.
        val decks = api.getDeckList() ?: return null
        for ((id, deckName) in decks) {
            if (deckName == name) return id
        }
        // addNewDeck returns null on failure, which addCard turns into an Error.
        return api.addNewDeck(name)
    }

    private fun getOrCreateModel(): Long? {
        val models = api.getModelList(1) ?: return null
        for ((id, name) in models) {
            if (name == MODEL_NAME) return id
        }
        // CARD_NAMES, QFMT and AFMT are parallel arrays with one entry per card type, here a
        // single card.
        return api.addNewCustomModel(
            MODEL_NAME,
            FIELDS,
            CARD_NAMES,
            QFMT,
            AFMT,
            cssWithFont(),
            null,
            null
        )
    }

    // The template relies on the KleeOne font declared in CSS — ship it to
    // AnkiDroid's media folder and rewrite the file name to whatever it was
    // stored under.
    private fun cssWithFont(): String {
        // This must match the first line of CSS exactly, or neither replace below changes
        // anything.
        val decl = """@font-face { font-family: "KleeOne"; src: url("$FONT_FILE"); }"""
        return try {
            // The asset is copied into the cache directory so FileProvider can serve it as a file;
            // any earlier copy is overwritten.
            val tmp = java.io.File(context.cacheDir, FONT_FILE)
            context.assets.open("fonts/KleeOne-Regular.ttf").use { input ->
                java.io.FileOutputStream(tmp).use { out -> input.copyTo(out) }
            }
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", tmp)
            context.grantUriPermission("com.ichi2.anki", uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val stored = api.addMediaFromUri(uri, FONT_FILE, "font")
            // If AnkiDroid stores nothing, the declaration is dropped and the card falls back to
            // the serif font. Otherwise the url points at the stored name.
            if (stored.isNullOrEmpty()) CSS.replace(decl, "")
            else CSS.replace(decl, """@font-face { font-family: "KleeOne"; src: url("$stored"); }""")
        } catch (e: Exception) {
            // A missing asset or provider error also drops only the @font-face line and keeps the
            // rest of the styling.
            Diag.report("anki:font", e)
            CSS.replace(decl, "")
        }
    }
}
