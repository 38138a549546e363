/*
 * Keeps the app's library in one SQLite database opened through SQLiteOpenHelper, with tables for
 * sources, series (also used for movies and IPTV titles), episodes, subtitles, playback progress,
 * books, book progress and IPTV categories. Scan results are written by replace-style methods that
 * wipe a source's rows and reinsert them inside one transaction. IPTV data is instead upserted, so
 * details fetched later survive listing refreshes. The progress tables are keyed by episode or
 * book id, and none of the delete paths here touch them, so progress lines up again whenever a
 * rescan produces the same ids. Reads run raw queries and map each cursor row through small
 * private Cursor extensions into the nested data classes.
 */
package com.jalnonia.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The local library: which sources exist, the shows found on them, their
 * episodes and subtitles, and how far the user has watched.
 */
class LibraryDb(ctx: Context) : SQLiteOpenHelper(ctx.applicationContext, "library.db", null, 4) {

    /**
     * Builds the version-4 schema directly on a fresh install. onUpgrade is not called in that
     * case, so every table and column added by later versions has to be created here as well.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE sources (
            id TEXT PRIMARY KEY, kind TEXT NOT NULL, type TEXT NOT NULL,
            host TEXT NOT NULL DEFAULT '', share TEXT NOT NULL DEFAULT '', path TEXT NOT NULL DEFAULT '',
            user TEXT, password TEXT, label TEXT NOT NULL DEFAULT '',
            added_at INTEGER DEFAULT (strftime('%s','now')), scanned_at INTEGER DEFAULT 0)"""
        )
        db.execSQL(
            """CREATE TABLE series (
            id TEXT PRIMARY KEY, source_id TEXT NOT NULL, folder TEXT NOT NULL,
            title TEXT NOT NULL, year INTEGER, updated_at INTEGER DEFAULT (strftime('%s','now')))"""
        )
        // The series columns are added by ALTER TABLE after the CREATE, reusing the same helpers
        // as onUpgrade so that fresh and upgraded databases end up with identical series columns.
        // These calls only work once the series table exists.
        addMovieMetaColumns(db)
        addIptvColumns(db)
        db.execSQL(
            """CREATE TABLE episodes (
            id TEXT PRIMARY KEY, series_id TEXT NOT NULL, season INTEGER NOT NULL, episode INTEGER NOT NULL,
            episode_end INTEGER, title TEXT, path TEXT NOT NULL, air_date TEXT)"""
        )
        // Serves the episode lookups that filter by series_id and order by season and episode.
        db.execSQL("CREATE INDEX idx_episodes_series ON episodes(series_id, season, episode)")
        // The composite primary key lets one episode carry many caption files but rejects the same
        // path twice for the same episode.
        db.execSQL(
            """CREATE TABLE subtitles (
            episode_id TEXT NOT NULL, path TEXT NOT NULL, language TEXT, flavours TEXT NOT NULL DEFAULT '',
            by_name INTEGER NOT NULL DEFAULT 1, PRIMARY KEY (episode_id, path))"""
        )
        // Holds one row per episode id. Writes replace the whole row, so only the latest position
        // is kept.
        db.execSQL(
            """CREATE TABLE progress (
            episode_id TEXT PRIMARY KEY, position_ms INTEGER NOT NULL DEFAULT 0,
            duration_ms INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)"""
        )
        createBookTables(db)
        createIptvTables(db)
    }

    /**
     * Uses IF NOT EXISTS, so running it from both onCreate and the version-2 upgrade step does no
     * harm.
     */
    private fun createBookTables(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS books (
            id TEXT PRIMARY KEY, source_id TEXT NOT NULL, path TEXT NOT NULL, format TEXT NOT NULL,
            title TEXT NOT NULL, author TEXT NOT NULL DEFAULT '', language TEXT NOT NULL DEFAULT 'ja',
            chapter_count INTEGER NOT NULL DEFAULT 0, size_bytes INTEGER NOT NULL DEFAULT 0,
            vertical INTEGER NOT NULL DEFAULT 0, updated_at INTEGER DEFAULT (strftime('%s','now')))"""
        )
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS book_progress (
            book_id TEXT PRIMARY KEY, chapter INTEGER NOT NULL DEFAULT 0,
            char_offset INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)"""
        )
    }

    /**
     * ALTER TABLE ADD COLUMN has no IF NOT EXISTS form, so this must run at most once per
     * database; a second run fails on the duplicate column. The NOT NULL columns need their
     * defaults so that existing series rows can take them.
     */
    private fun addMovieMetaColumns(db: SQLiteDatabase) {
        for (col in listOf(
            "title_ja TEXT NOT NULL DEFAULT ''",
            "tmdb_id INTEGER NOT NULL DEFAULT 0",
            "poster TEXT NOT NULL DEFAULT ''",
            "backdrop TEXT NOT NULL DEFAULT ''",
            "synopsis_en TEXT NOT NULL DEFAULT ''",
            "synopsis_ja TEXT NOT NULL DEFAULT ''",
            "runtime_min INTEGER NOT NULL DEFAULT 0"
        )) db.execSQL("ALTER TABLE series ADD COLUMN $col")
    }

    private fun addIptvColumns(db: SQLiteDatabase) {
        // IPTV titles track their server category, their server-side "added"
        // time, and when their details were last fetched.
        for (col in listOf(
            "category_id TEXT NOT NULL DEFAULT ''",
            "added INTEGER NOT NULL DEFAULT 0",
            "details_at INTEGER NOT NULL DEFAULT 0"
        )) db.execSQL("ALTER TABLE series ADD COLUMN $col")
        // Serves the lookups by source and category made when storing IPTV titles. It can only be
        // created after the ALTER above has added category_id.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_source ON series(source_id, category_id)")
    }

    private fun createIptvTables(db: SQLiteDatabase) {
        // Holds one row per category per source. setIptvCategories deletes before inserting, so a
        // duplicate id in its input makes insert return -1 and drops the later entry.
        db.execSQL(
            """CREATE TABLE IF NOT EXISTS iptv_categories (
            source_id TEXT NOT NULL, category_id TEXT NOT NULL, name TEXT NOT NULL,
            position INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (source_id, category_id))"""
        )
    }

    /**
     * Steps are cumulative and run in version order. A database at version 1 gets the book tables,
     * then the movie columns, then the IPTV columns and table; one at version 3 only gets the last
     * block. A new schema version needs its own oldVersion check appended after these.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) createBookTables(db)
        if (oldVersion < 3) addMovieMetaColumns(db)
        if (oldVersion < 4) {
            addIptvColumns(db)
            createIptvTables(db)
        }
    }

    /* ---------- sources ---------- */

    fun sources(): List<Source> =
        readableDatabase.rawQuery("SELECT * FROM sources ORDER BY added_at", null).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map { row ->
                Source(
                    row.str("id"), Kind.valueOf(row.str("kind")), row.str("type"),
                    row.str("host"), row.str("share"), row.str("path"),
                    row.optStr("user"), row.optStr("password"), row.str("label")
                )
            }.toList()
        }

    /**
     * Upserts by trying an UPDATE first and inserting only when no row matched. Unlike an insert
     * with REPLACE, an existing source keeps its added_at and scanned_at, since neither is among
     * the values.
     */
    fun addSource(s: Source) {
        writableDatabase.run {
            val values = ContentValues().apply {
                put("id", s.id); put("kind", s.kind.name); put("type", s.type)
                put("host", s.host); put("share", s.share); put("path", s.path)
                put("user", s.user); put("password", s.password); put("label", s.label)
            }
            // update returns the number of rows changed; 0 means no source has this id yet.
            if (update("sources", values, "id = ?", arrayOf(s.id)) == 0)
                insert("sources", null, values)
        }
    }

    /**
     * Deletes children before parents inside one transaction. Subtitles go first, because their
     * selection joins through episodes and series, which would already be gone if deleted earlier;
     * then episodes, series, books, categories and finally the source row. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls everything back.
     */
    fun removeSource(id: String) = writableDatabase.run {
        beginTransaction()
        try {
            execSQL(
                "DELETE FROM subtitles WHERE episode_id IN (SELECT e.id FROM episodes e JOIN series s ON e.series_id = s.id WHERE s.source_id = ?)",
                arrayOf(id)
            )
            execSQL(
                "DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)",
                arrayOf(id)
            )
            execSQL("DELETE FROM series WHERE source_id = ?", arrayOf(id))
            execSQL("DELETE FROM books WHERE source_id = ?", arrayOf(id))
            execSQL("DELETE FROM iptv_categories WHERE source_id = ?", arrayOf(id))
            execSQL("DELETE FROM sources WHERE id = ?", arrayOf(id))
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /* ---------- scan results ---------- */

    /** Replace every series under [sourceId] with [scanned], keeping progress. */
    fun storeScan(sourceId: String, scanned: List<SeriesScanner.Series>) = writableDatabase.run {
        // Everything runs in one transaction, so a failure partway through the inserts restores
        // the previous scan instead of leaving the source half-wiped.
        beginTransaction()
        try {
            // Uses the same child-first delete order as removeSource; progress rows are not
            // touched.
            execSQL(
                "DELETE FROM subtitles WHERE episode_id IN (SELECT e.id FROM episodes e JOIN series s ON e.series_id = s.id WHERE s.source_id = ?)",
                arrayOf(sourceId)
            )
            execSQL(
                "DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)",
                arrayOf(sourceId)
            )
            execSQL("DELETE FROM series WHERE source_id = ?", arrayOf(sourceId))
            for (s in scanned) {
                // Ids are built from the parent id plus a path. For example, source "nas1" and
                // folder "Show A" give series "nas1|Show A", and file "S01E01.mkv" then gets
                // episode "nas1|Show A|S01E01.mkv". Rescanning the same files reproduces the same
                // ids, which keeps saved progress matched.
                val seriesId = "$sourceId|${s.folder}"
                insert("series", null, ContentValues().apply {
                    put("id", seriesId); put("source_id", sourceId)
                    put("folder", s.folder); put("title", s.title)
                    // A null year is left out of the values rather than put, so the column stays
                    // NULL.
                    s.year?.let { put("year", it) }
                })
                for (e in s.episodes) {
                    val episodeId = "$seriesId|${e.path}"
                    insert("episodes", null, ContentValues().apply {
                        put("id", episodeId); put("series_id", seriesId)
                        put("season", e.season); put("episode", e.episode)
                        e.episodeEnd?.let { put("episode_end", it) }
                        put("title", e.title); put("path", e.path); put("air_date", e.airDate)
                    })
                    for (sub in e.subtitles) {
                        // insert returns -1 instead of throwing on a key clash, so two subtitles
                        // with the same path on one episode leave only the first.
                        insert("subtitles", null, ContentValues().apply {
                            put("episode_id", episodeId); put("path", sub.path)
                            put("language", sub.language)
                            // Flavours are stored as one comma-joined string, and subtitles()
                            // splits them back, so a flavour containing a comma would not
                            // round-trip.
                            put("flavours", sub.flavours.joinToString(","))
                            put("by_name", if (sub.byName) 1 else 0)
                        })
                    }
                }
            }
            // strftime('%s','now') gives Unix seconds, the same unit as the saveProgress default.
            execSQL("UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?", arrayOf(sourceId))
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * The LEFT JOIN keeps series with no episodes, which get a count of 0, because COUNT(e.id)
     * skips the NULL the join produces. For example, episodes in seasons 1, 1 and 2 give eps 3 and
     * seasons 2.
     */
    fun series(sourceId: String? = null): List<Series> {
        val sql = buildString {
            append(
                "SELECT s.id, s.source_id, s.folder, s.title, s.year,\n" +
                "                       COUNT(e.id) AS eps, COUNT(DISTINCT e.season) AS seasons\n" +
                "                     FROM series s LEFT JOIN episodes e ON e.series_id = s.id\n" +
                "                     "
            )
            // The optional WHERE has to sit between the FROM and GROUP BY parts. The argument
            // array is passed only when the placeholder was added; with a null sourceId, every
            // source is selected.
            if (sourceId != null) append("WHERE s.source_id = ?")
            append("\n                     GROUP BY s.id ORDER BY s.title COLLATE NOCASE")
        }
        // generateSequence yields the same cursor object on each step, so each row must be mapped
        // before the next moveToNext. toList runs inside use, so all rows are read before the
        // cursor closes.
        return readableDatabase.rawQuery(sql, sourceId?.let { arrayOf(it) })
            .use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.series() }.toList() }
    }

    /**
     * path breaks ties between files with equal season and episode numbers, so the order stays
     * stable.
     */
    fun episodes(seriesId: String): List<Episode> =
        readableDatabase.rawQuery(
            "SELECT id, series_id, season, episode, episode_end, title, path, air_date FROM episodes WHERE series_id = ? " +
                "ORDER BY season, episode, path", arrayOf(seriesId)
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.episode() }.toList() }

    /* ---------- subtitles ---------- */

    /** Register a sidecar caption file on [episodeId]. */
    fun addSubtitle(episodeId: String, path: String, language: String?) {
        // Starts with no flavours and by_name set to 1, matching the column defaults. A second
        // call with the same episode and path is rejected by the primary key, and insert returns
        // -1.
        writableDatabase.insert(
            "subtitles", null,
            ContentValues().apply {
                put("episode_id", episodeId); put("path", path)
                put("language", language); put("flavours", ""); put("by_name", 1)
            }
        )
    }

    fun subtitles(episodeId: String): List<Subtitle> =
        readableDatabase.rawQuery(
            "SELECT path, language, flavours, by_name FROM subtitles WHERE episode_id = ?",
            arrayOf(episodeId)
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                // An empty string would split into a one-element set holding "", so it is mapped
                // to an empty set instead; "a,b" gives {"a", "b"}.
                Subtitle(
                    it.str("path"), it.optStr("language"),
                    it.str("flavours").let { f -> if (f.isEmpty()) emptySet() else f.split(",").toSet() },
                    it.int("by_name") == 1
                )
            }.toList()
        }

    /* ---------- progress ---------- */

    fun progress(episodeId: String): Progress? =
        readableDatabase.rawQuery(
            "SELECT position_ms, duration_ms, updated_at FROM progress WHERE episode_id = ?",
            arrayOf(episodeId)
        ).use { c -> if (c.moveToFirst()) Progress(c.long("position_ms"), c.long("duration_ms"), c.long("updated_at")) else null }

    /**
     * at defaults to seconds since the epoch, matching the strftime times used elsewhere.
     * CONFLICT_REPLACE deletes and reinserts the row for an existing episode id, so all four
     * columns are overwritten.
     */
    fun saveProgress(episodeId: String, positionMs: Long, durationMs: Long, at: Long = System.currentTimeMillis() / 1000) {
        writableDatabase.insertWithOnConflict(
            "progress", null,
            ContentValues().apply {
                put("episode_id", episodeId); put("position_ms", positionMs)
                put("duration_ms", durationMs); put("updated_at", at)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    // ---- books ----

    fun storeBooks(sourceId: String, books: List<Book>) = writableDatabase.run {
        // Replaces all books of the source atomically. book_progress is keyed by book id and is
        // not deleted, so progress survives whenever a rescan yields the same id.
        beginTransaction()
        try {
            execSQL("DELETE FROM books WHERE source_id = ?", arrayOf(sourceId))
            for (b in books) insert("books", null, ContentValues().apply {
                put("id", b.id); put("source_id", sourceId); put("path", b.path)
                put("format", b.format.name); put("title", b.title); put("author", b.author)
                put("language", b.language); put("chapter_count", b.chapterCount)
                put("size_bytes", b.sizeBytes); put("vertical", if (b.vertical) 1 else 0)
            })
            execSQL("UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?", arrayOf(sourceId))
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * The trailing space in the WHERE fragment keeps it apart from ORDER BY. Without a source,
     * every book is returned, sorted by title ignoring case.
     */
    fun books(sourceId: String? = null): List<Book> =
        readableDatabase.rawQuery(
            "SELECT id, source_id, path, format, title, author, language, chapter_count, size_bytes, vertical FROM books " +
                (if (sourceId != null) "WHERE source_id = ? " else "") + "ORDER BY title COLLATE NOCASE",
            if (sourceId != null) arrayOf(sourceId) else null
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.book() }.toList() }

    /**
     * Returns null when no book has this id. A stored format name that the enum lacks makes
     * valueOf throw.
     */
    fun book(id: String): Book? = readableDatabase.rawQuery(
        "SELECT id, source_id, path, format, title, author, language, chapter_count, size_bytes, vertical FROM books WHERE id = ?",
        arrayOf(id)
    ).use { c -> if (c.moveToFirst()) c.book() else null }

    /**
     * null means nothing has been saved yet, which is distinct from chapter 0 at offset 0.
     */
    fun bookProgress(bookId: String): BookProgress? = readableDatabase.rawQuery(
        "SELECT chapter, char_offset, updated_at FROM book_progress WHERE book_id = ?", arrayOf(bookId)
    ).use { c -> if (c.moveToFirst()) BookProgress(c.int("chapter"), c.int("char_offset"), c.long("updated_at")) else null }

    /**
     * Has the same replace-whole-row behaviour and seconds timestamp as saveProgress.
     */
    fun saveBookProgress(bookId: String, chapter: Int, charOffset: Int, at: Long = System.currentTimeMillis() / 1000) {
        writableDatabase.insertWithOnConflict(
            "book_progress", null,
            ContentValues().apply {
                put("book_id", bookId); put("chapter", chapter)
                put("char_offset", charOffset); put("updated_at", at)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * episode_id is the primary key, so associate never meets duplicate keys.
     */
    fun allProgress(): Map<String, Progress> =
        readableDatabase.rawQuery(
            "SELECT episode_id, position_ms, duration_ms, updated_at FROM progress", null
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.associate {
                it.str("episode_id") to Progress(it.long("position_ms"), it.long("duration_ms"), it.long("updated_at"))
            }
        }

    /* ---------- movies ---------- */

    /** Metadata of every series under [sourceId], keyed by series id. */
    fun movieMeta(sourceId: String): Map<String, MovieMeta> =
        readableDatabase.rawQuery(
            "SELECT id, title_ja, tmdb_id, poster, backdrop, synopsis_en, synopsis_ja, runtime_min " +
                "FROM series WHERE source_id = ?", arrayOf(sourceId)
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.associate { row ->
                row.str("id") to MovieMeta(row.str("title_ja"), row.int("tmdb_id"),
                    row.str("poster"), row.str("backdrop"), row.str("synopsis_en"),
                    row.str("synopsis_ja"), row.int("runtime_min"))
            }
        }

    /* ---------- iptv ---------- */

    data class IptvCategory(val id: String, val name: String)

    /**
     * Replace the source's category list, pruning series whose category is no
     * longer listed.
     */
    fun setIptvCategories(sourceId: String, categories: List<IptvCategory>) = writableDatabase.run {
        beginTransaction()
        try {
            execSQL("DELETE FROM iptv_categories WHERE source_id = ?", arrayOf(sourceId))
            // Positions are the list indices, so iptvCategories reads back the given order; for
            // example, [a, b] stores a at 0 and b at 1.
            categories.forEachIndexed { i, c ->
                insert("iptv_categories", null, ContentValues().apply {
                    put("source_id", sourceId); put("category_id", c.id)
                    put("name", c.name); put("position", i)
                })
            }
            // Every series of the source whose category_id is missing from the new list is pruned,
            // including rows still at the '' default. An empty list removes every series of the
            // source; with categories a and b, a series in c is deleted.
            val keep = categories.map { it.id }.toSet()
            // The stale ids are fully collected and the cursor closed before deleteSeries issues
            // its deletes.
            val stale = rawQuery(
                "SELECT id, category_id FROM series WHERE source_id = ?", arrayOf(sourceId)
            ).use { c ->
                generateSequence { if (c.moveToNext()) c else null }.filter { it.str("category_id") !in keep }
                    .map { it.str("id") }.toList()
            }
            // deleteSeries receives this handle, so its deletes join the open transaction and roll
            // back with it.
            deleteSeries(this, stale)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    fun iptvCategories(sourceId: String): List<IptvCategory> =
        readableDatabase.rawQuery(
            "SELECT category_id, name FROM iptv_categories WHERE source_id = ? ORDER BY position",
            arrayOf(sourceId)
        ).use { c ->
            generateSequence { if (c.moveToNext()) c else null }
                .map { IptvCategory(it.str("category_id"), it.str("name")) }.toList()
        }

    /** One title from a category listing, with an optional single episode. */
    data class IptvRow(
        val seriesId: String, val title: String, val year: Int, val poster: String,
        val backdrop: String, val synopsis: String, val added: Long, val episode: Episode?
    )

    /** Upsert a category's titles. Existing rows keep their fetched details. */
    fun storeIptvTitles(sourceId: String, categoryId: String, rows: List<IptvRow>) {
        writableDatabase.run {
            beginTransaction()
            try {
                // Drop titles that left the category server-side.
                val before = rawQuery(
                    "SELECT id FROM series WHERE source_id = ? AND category_id = ?",
                    arrayOf(sourceId, categoryId)
                ).use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.str("id") }.toHashSet() }

                // Each handled row is removed from before, so whatever is left at the end are
                // titles the category no longer lists.
                for (r in rows) {
                    // An insert with IGNORE followed by an UPDATE forms an upsert that touches
                    // only the listed columns. CONFLICT_REPLACE would delete the row and reset
                    // title_ja, synopsis_ja, runtime_min, details_at and the others to their
                    // defaults.
                    insertWithOnConflict("series", null, ContentValues().apply {
                        put("id", r.seriesId); put("source_id", sourceId)
                        put("folder", ""); put("title", r.title)
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                    update("series", ContentValues().apply {
                        put("source_id", sourceId); put("title", r.title)
                        // A year of 0 or less is stored as NULL, which iptvTitles reads back as
                        // null.
                        if (r.year > 0) put("year", r.year) else putNull("year")
                        // Writing category_id moves a title stored under another category into
                        // this one. A later refresh of the old category then no longer finds it
                        // there.
                        put("poster", r.poster); put("category_id", categoryId)
                        put("added", r.added)
                    }, "id = ?", arrayOf(r.seriesId))
                    // Shallow fills only where nothing has been fetched yet.
                    execSQL(
                        "UPDATE series SET synopsis_en = ?, backdrop = ? " +
                            "WHERE id = ? AND details_at = 0",
                        arrayOf<Any?>(r.synopsis, r.backdrop, r.seriesId)
                    )
                    // The episode is written through the same handle, so it is part of this
                    // transaction.
                    r.episode?.let { upsertEpisode(this, it) }
                    before.remove(r.seriesId)
                }
                // Titles missing from rows are deleted along with their episodes and subtitles; an
                // empty rows list empties the category.
                deleteSeries(this, before.toList())
                execSQL(
                    "UPDATE sources SET scanned_at = strftime('%s','now') WHERE id = ?",
                    arrayOf(sourceId)
                )
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * Uses the same IGNORE-then-UPDATE upsert as storeIptvTitles. The insert carries only the NOT
     * NULL columns so it can succeed by itself, and the update then sets every column. It opens no
     * transaction, so callers wrap it in theirs.
     */
    private fun upsertEpisode(db: SQLiteDatabase, e: Episode) {
        db.insertWithOnConflict("episodes", null, ContentValues().apply {
            put("id", e.id); put("series_id", e.seriesId)
            put("season", e.season); put("episode", e.episode); put("path", e.path)
        }, SQLiteDatabase.CONFLICT_IGNORE)
        db.update("episodes", ContentValues().apply {
            put("series_id", e.seriesId); put("season", e.season)
            put("episode", e.episode)
            // put returns Unit, which is non-null, so the elvis branch runs only when episodeEnd
            // is null and clears any old value.
            e.episodeEnd?.let { put("episode_end", it) } ?: putNull("episode_end")
            put("title", e.title); put("path", e.path); put("air_date", e.airDate)
        }, "id = ?", arrayOf(e.id))
    }

    /**
     * Runs three deletes per id in child-first order on the caller's handle and opens no
     * transaction of its own; an empty list does nothing.
     */
    private fun deleteSeries(db: SQLiteDatabase, ids: List<String>) {
        for (id in ids) {
            db.execSQL(
                "DELETE FROM subtitles WHERE episode_id IN (SELECT id FROM episodes WHERE series_id = ?)",
                arrayOf(id)
            )
            db.execSQL("DELETE FROM episodes WHERE series_id = ?", arrayOf(id))
            db.execSQL("DELETE FROM series WHERE id = ?", arrayOf(id))
        }
    }

    /** Replace a series' episodes: rows missing from [episodes] are deleted, the rest upserted. */
    fun storeIptvEpisodes(seriesId: String, episodes: List<Episode>) = writableDatabase.run {
        beginTransaction()
        try {
            // An empty episode list removes every episode of the series.
            val keep = episodes.map { it.id }.toSet()
            val stale = rawQuery(
                "SELECT id FROM episodes WHERE series_id = ?", arrayOf(seriesId)
            ).use { c ->
                generateSequence { if (c.moveToNext()) c else null }
                    .map { it.str("id") }.filter { it !in keep }.toList()
            }
            for (id in stale) execSQL("DELETE FROM episodes WHERE id = ?", arrayOf(id))
            for (e in episodes) upsertEpisode(this, e)
            setTransactionSuccessful()
        } finally {
            endTransaction()
        }
    }

    /**
     * Each ? is bound by position, so synopsis and backdrop are each passed twice: once for the
     * empty test and once as the new value. An empty synopsis or backdrop keeps the stored one,
     * while title_ja, tmdb_id and runtime_min are always overwritten. Setting details_at stops the
     * shallow fill in storeIptvTitles from overwriting these fields later.
     */
    fun setIptvDetails(
        seriesId: String, titleJa: String, synopsis: String, backdrop: String,
        tmdbId: Int, runtimeMin: Int
    ) {
        writableDatabase.execSQL(
            "UPDATE series SET title_ja = ?, " +
                "synopsis_en = CASE WHEN ? = '' THEN synopsis_en ELSE ? END, " +
                "backdrop = CASE WHEN ? = '' THEN backdrop ELSE ? END, " +
                "tmdb_id = ?, runtime_min = ?, details_at = strftime('%s','now') WHERE id = ?",
            arrayOf<Any?>(titleJa, synopsis, synopsis, backdrop, backdrop, tmdbId, runtimeMin, seriesId)
        )
    }

    /**
     * Returns false both when the series does not exist and when its details were never fetched.
     * The && short-circuits, so details_at is read only when a row is present.
     */
    fun iptvDetailsFetched(seriesId: String): Boolean =
        readableDatabase.rawQuery(
            "SELECT details_at FROM series WHERE id = ?", arrayOf(seriesId)
        ).use { it.moveToFirst() && it.long("details_at") > 0 }

    /** A source's titles as the library shows them, newest-added first. */
    fun iptvTitles(sourceId: String): List<IptvTitle> =
        readableDatabase.rawQuery(
            "SELECT s.id, s.title, s.year, s.poster, s.category_id, s.runtime_min, s.title_ja, s.synopsis_en, s.synopsis_ja, " +
                "(SELECT COUNT(*) FROM episodes e WHERE e.series_id = s.id) " +
                "FROM series s WHERE s.source_id = ? " +
                "ORDER BY s.added DESC, s.title COLLATE NOCASE", arrayOf(sourceId)
        ).use { c -> generateSequence { if (c.moveToNext()) c else null }.map { it.iptvTitle() }.toList() }

    /** Which source a title belongs to. */
    fun seriesSource(seriesId: String): String? =
        readableDatabase.rawQuery("SELECT source_id FROM series WHERE id = ?", arrayOf(seriesId))
            .use { if (it.moveToFirst()) it.str("source_id") else null }

    /** Drop every episode row under a source's series. */
    fun dropEpisodes(sourceId: String) = writableDatabase.execSQL(
        "DELETE FROM episodes WHERE series_id IN (SELECT id FROM series WHERE source_id = ?)",
        arrayOf(sourceId)
    )

    /**
     * year is null when the column is NULL, and episodes comes from the count subquery in
     * iptvTitles.
     */
    data class IptvTitle(
        val id: String, val title: String, val year: Int?, val poster: String,
        val categoryId: String, val runtimeMin: Int, val titleJa: String,
        val synopsisEn: String, val synopsisJa: String, val episodes: Int
    )

    /**
     * Fields that were never filled come back as '' or 0 from the column defaults.
     */
    data class MovieMeta(
        val titleJa: String, val tmdbId: Int,
        val poster: String, val backdrop: String,
        val synopsisEn: String, val synopsisJa: String, val runtimeMin: Int
    )

    /** A book found on a source. */
    data class Book(
        val id: String, val sourceId: String, val path: String, val format: BookScanner.Format,
        val title: String, val author: String, val language: String,
        val chapterCount: Int, val sizeBytes: Long, val vertical: Boolean
    )

    /**
     * updatedAt is in seconds since the epoch.
     */
    data class BookProgress(val chapter: Int, val charOffset: Int, val updatedAt: Long)

    /**
     * Stored by name in sources.kind and read back with valueOf, so renaming a constant makes
     * existing rows fail to load.
     */
    enum class Kind { SERIES, MOVIES, BOOKS }

    /**
     * user and password are the only nullable fields and are read with optStr.
     */
    data class Source(
        val id: String, val kind: Kind, val type: String, val host: String, val share: String,
        val path: String, val user: String?, val password: String?, val label: String
    )

    /**
     * episodeCount and seasonCount come from the aggregates in series(), not from stored columns.
     */
    data class Series(
        val id: String, val sourceId: String, val folder: String, val title: String,
        val year: Int?, val episodeCount: Int, val seasonCount: Int
    )

    data class Episode(
        val id: String, val seriesId: String, val season: Int, val episode: Int,
        val episodeEnd: Int?, val title: String?, val path: String, val airDate: String?
    )

    /**
     * flavours round-trips through a comma-joined string, and byName maps to 1 or 0.
     */
    data class Subtitle(val path: String, val language: String?, val flavours: Set<String>, val byName: Boolean)

    /**
     * positionMs and durationMs are in milliseconds, while updatedAt is in seconds.
     */
    data class Progress(val positionMs: Long, val durationMs: Long, val updatedAt: Long)

    /**
     * Columns are looked up by name, so a query that omits the column throws
     * IllegalArgumentException. str is meant for NOT NULL columns; nullable ones go through
     * optStr.
     */
    private fun Cursor.str(name: String) = getString(getColumnIndexOrThrow(name))
    private fun Cursor.optStr(name: String): String? =
        getColumnIndexOrThrow(name).let { i -> if (isNull(i)) null else getString(i) }
    /**
     * int and long likewise assume NOT NULL columns. Nullable integers are checked with isNull
     * first, as in series() and episode().
     */
    private fun Cursor.int(name: String) = getInt(getColumnIndexOrThrow(name))
    private fun Cursor.long(name: String) = getLong(getColumnIndexOrThrow(name))

    /**
     * getInt runs before the NULL check, and takeIf discards its result when year is NULL,
     * yielding null.
     */
    private fun Cursor.series() = Series(
        str("id"), str("source_id"), str("folder"), str("title"),
        getInt(getColumnIndexOrThrow("year")).takeIf { !isNull(getColumnIndexOrThrow("year")) },
        int("eps"), int("seasons")
    )

    /**
     * Index 9 is the tenth selected expression, so the select list in iptvTitles has to keep the
     * count last.
     */
    private fun Cursor.iptvTitle() = IptvTitle(
        str("id"), str("title"),
        getColumnIndexOrThrow("year").takeIf { !isNull(it) }?.let { getInt(it) },
        str("poster"), str("category_id"), int("runtime_min"), str("title_ja"),
        str("synopsis_en"), str("synopsis_ja"),
        // The episode count subquery has no column name of its own.
        getInt(9)
    )

    /**
     * A NULL episode_end becomes null rather than 0.
     */
    private fun Cursor.episode() = Episode(
        str("id"), str("series_id"), int("season"), int("episode"),
        getColumnIndexOrThrow("episode_end").let { if (isNull(it)) null else getInt(it) },
        optStr("title"), str("path"), optStr("air_date")
    )

    /**
     * vertical is stored as 1 for true; any other value reads back as false.
     */
    private fun Cursor.book() = Book(
        str("id"), str("source_id"), str("path"), BookScanner.Format.valueOf(str("format")),
        str("title"), str("author"), str("language"), int("chapter_count"),
        long("size_bytes"), int("vertical") == 1
    )
}
