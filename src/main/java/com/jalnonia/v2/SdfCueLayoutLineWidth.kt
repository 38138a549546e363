package com.jalnonia.v2

import com.jalnonia.GlyphAtlas

/** Advance of one glyph at [scale] plus the spacing [sp]. */
internal class SdfCueLayoutLineWidth(
    private val sdfAtlas: GlyphAtlas,
    private val scale: Float,
    private val sp: Float,
) : (Char) -> Float {
    override fun invoke(ch: Char): Float {
        val g = sdfAtlas.glyphs[ch.code]
        // A character missing from the atlas contributes only the spacing sp.
        return (g?.advance ?: 0f) * scale + sp
    }
}
