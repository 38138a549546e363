/*
 * Keeps the newest 200 log messages in memory, appends each one with a full timestamp to
 * logs/oros.log under the given cache dir, sends it to logcat, and draws a status line plus the
 * newest entries as coloured glyph quads. Until init runs, logFile is null and messages reach only
 * memory and logcat. draw lays lines out top-down with one shared line height and shows only as
 * many of the newest entries as fit.
 */
package com.jalnonia

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Log console + file logger.
 * Renders the latest log lines as text through a QuadBatch.
 * Also writes to logcat AND to a file in cache dir.
 */
object OrosLog {
    /**
     * A concurrent queue, so log can run on any thread while draw snapshots it.
     */
    private val entries = ConcurrentLinkedQueue<LogEntry>()
    private val dateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * SimpleDateFormat is not thread-safe, so the file formatter is locked inside log.
     */
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private const val MAX_ENTRIES = 200
    private var logFile: File? = null

    @Volatile var statusLine = ""

    fun init(cacheDir: File) {
        val logDir = File(cacheDir, "logs")
        logDir.mkdirs()
        logFile = File(logDir, "oros.log")
        // Truncate if too big
        if ((logFile?.length() ?: 0) > 2_000_000) {
            logFile?.writeText("")
        }
        i("OrosLog initialized")
    }

    fun i(msg: String) = log(LogLevel.INFO, msg)
    fun w(msg: String) = log(LogLevel.WARN, msg)
    fun e(msg: String) = log(LogLevel.ERROR, msg)

    private fun log(level: LogLevel, msg: String) {
        val entry = LogEntry(level, msg)
        entries.add(entry)
        // The oldest entries are dropped until no more than 200 remain.
        while (entries.size > MAX_ENTRIES) entries.poll()

        val tag = when (level) { LogLevel.INFO -> "I"; LogLevel.WARN -> "W"; LogLevel.ERROR -> "E" }
        val ts = synchronized(fileDateFormat) { fileDateFormat.format(Date(entry.timestamp)) }
        // Write to file
        try {
            logFile?.appendText("$ts [$tag] $msg\n")
        } catch (_: Exception) {}

        // Also to logcat
        Log.d("Oros", "[$tag] $msg")
    }

    fun draw(
        batch: QuadBatch,
        w: Float, h: Float, density: Float,
        sdfAtlas: GlyphAtlas?,
        sdfTextureId: Int
    ) {
        val atlas = sdfAtlas ?: return
        val fontSize = 11f
        // Glyph metrics are scaled from a 32 px base: at density 2, scale = 11*2/32 = 0.6875.
        val scale = fontSize * density / 32f
        // With lineHeight 40 at density 2: 40*0.6875 + 4 = 31.5 px per line.
        val lineH = atlas.lineHeight * scale + 2f * density
        val pad = 6f * density
        var y = 10f * density

        // Status line at top
        drawLine(batch, atlas, scale, statusLine, pad, y, 0.4f, 0.9f, 0.4f)
        y += lineH

        // Log entries
        val maxVisible = ((h - y) / lineH).toInt()
        // Snapshot to a list so takeLast works on a stable copy.
        val items = entries.toList()
        val visible = if (items.size > maxVisible) items.takeLast(maxVisible) else items

        for (entry in visible) {
            val (r, g, b) = when (entry.level) {
                LogLevel.INFO -> Triple(0.4f, 0.9f, 0.4f)
                LogLevel.WARN -> Triple(1f, 0.9f, 0.2f)
                LogLevel.ERROR -> Triple(1f, 0.3f, 0.2f)
            }
            val tag = when (entry.level) {
                LogLevel.INFO -> "I"
                LogLevel.WARN -> "W"
                LogLevel.ERROR -> "E"
            }
            val ts = dateFormat.format(Date(entry.timestamp))
            val line = "$ts $tag ${entry.message}"
            drawLine(batch, atlas, scale, line, pad, y, r, g, b)
            y += lineH
        }
    }

    private fun drawLine(
        batch: QuadBatch, atlas: GlyphAtlas, scale: Float, text: String,
        startX: Float, startY: Float, r: Float, g: Float, b: Float
    ) {
        var cursorX = startX
        for (ch in text) {
            // Characters with no glyph are skipped without moving the cursor.
            val g2 = atlas.glyphs[ch.code] ?: continue
            // Centres the quad on the advance: with w 40, advance 30 and scale 0.5, the quad
            // starts 2.5 px left of the cursor.
            val drawX = cursorX - (g2.w - g2.advance) / 2 * scale
            // startY acts as the baseline; the quad top sits ascent*scale above it.
            batch.addQuad(drawX, startY - g2.ascent * scale, g2.w * scale, g2.h * scale,
                g2.u0, g2.v0, g2.u1, g2.v1, r, g, b, 1f, -3f)
            cursorX += g2.advance * scale
        }
    }
}
