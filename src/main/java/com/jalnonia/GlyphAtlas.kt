package com.jalnonia

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pre-rendered glyph atlas metadata: per-codepoint quads, pages and advances,
 * loaded from a `.meta` payload.
 */
class GlyphAtlas(
    /** Text size in px. */
    val textSize: Float,
    /** Face to render with; null = the default face. */
    private val typeface: Typeface? = null,
) {

    // ── per-glyph atlas entry ─────────────────────────────────────────────────
    data class Glyph(
        var u0: Float, var v0: Float, var u1: Float, var v1: Float,
        /** Atlas page this glyph lives on. */
        var page: Int,
        /** Pixel size of the quad. */
        val w: Float, val h: Float,
        /** Advance width in pixels at [textSize]. */
        val advance: Float,
        /** Ascent in pixels at [textSize] (for baseline alignment). */
        val ascent: Float,
    )

    // ── atlas metadata ────────────────────────────────────────────────────────
    val glyphs = HashMap<Int, Glyph>(512)   // per-codepoint entry, incl. page index
    /**
     * lineHeight, ascent, bitmapW and bitmapH stay 0 until loadMeta() runs.
     */
    var lineHeight = 0f; private set
    var ascent = 0f; private set
    var bitmapW = 0; internal set
    var bitmapH = 0; internal set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.LEFT }

    /**
     * Parse a `.meta` payload and close the stream. 16-byte header:
     * lineHeight, ascent:f32, bitmapW, bitmapH:i32, then 40-byte rows —
     * cp:i32, u0,v0,u1,v1:f32, page:i32, w,h,advance,ascent:f32.
     */
    @Throws(IOException::class)
    fun loadMeta(stream: InputStream) {
        val data = stream.use { it.readBytes() }
        val bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        // A payload shorter than the 16-byte header throws BufferUnderflowException, not
        // IOException.
        lineHeight = bb.float; ascent = bb.float; bitmapW = bb.int; bitmapH = bb.int
        // Cleared after the header is read, so a failed header read leaves the previous glyphs in
        // place.
        glyphs.clear()
        // A row is 40 bytes: 4 (cp) + 16 (uv) + 4 (page) + 16 (w, h, advance, ascent). A trailing
        // partial row is ignored.
        while (bb.remaining() >= 40) {
            val cp = bb.int
            // Argument order matches the Glyph constructor. A duplicate codepoint keeps the later
            // row.
            glyphs[cp] = Glyph(bb.float, bb.float, bb.float, bb.float, bb.int,
                bb.float, bb.float, bb.float, bb.float)
        }
    }
}

/** Codepoint array for a string; surrogate pairs become one astral codepoint. */
fun String.toCodePoints(): IntArray {
    val out = ArrayList<Int>()
    var i = 0
    while (i < length) {
        // A high/low surrogate pair yields one codepoint with charCount 2. A lone surrogate is
        // returned as-is with charCount 1.
        val cp = Character.codePointAt(this, i)
        out += cp; i += Character.charCount(cp)
    }
    return out.toIntArray()
}
