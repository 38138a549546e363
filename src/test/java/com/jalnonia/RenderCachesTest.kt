/*
 * Tests the render caches and batching directly: ThumbnailAtlas shelf packing, CoverCache queueing
 * and eviction, the shipped SDF glyph atlases against every UI string, and QuadBatch's vertex
 * layout. Uploads are only queued until pump() places them, and CoverCache does not place them
 * before initGL(). The tests therefore pump, with a texture ready, before reading UVs.
 */
package com.jalnonia

import android.graphics.Bitmap
import com.jalnonia.v2.RC
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RenderCachesTest {
    private fun bmp(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)

    @Test fun thumbnailAtlasShelvesAndStartsOverWhenFull() {
        val a = ThumbnailAtlas(100).apply { initGL() }
        a.upload("a", bmp(60, 40)); a.upload("b", bmp(60, 30)); a.pump()
        // On a 100-wide atlas, a takes 60×40 at the origin; b needs 60 but only 40 is left beside
        // a, so it starts a shelf at y 40, giving u 0–0.6 and v 0.4–0.7.
        val b = a.getUV("b")!!   // no room beside a: a new shelf under it
        assertEquals(listOf(0f, 0.4f, 0.6f, 0.7f), listOf(b.u0, b.v0, b.u1, b.v1))
        // The shelves use 70 of 100 rows and c needs 50, so the atlas resets and c lands at the
        // origin, ending at v 0.5.
        a.upload("c", bmp(50, 50)); a.pump()   // fits nowhere: all dropped, back to (0,0)
        assertNull(a.getUV("a")); assertNull(a.getUV("b"))
        assertEquals(0.5f, a.getUV("c")!!.v1)
    }

    @Test fun coverCacheQueuesUntilPumpedAndEvictsLeastRecentlyDrawn() {
        // Room for two covers here: adding a third evicts one.
        val c = CoverCache(64, 2, 1)
        val dup = bmp(8, 8)
        c.uploadFromBitmap("a", bmp(8, 8)); c.uploadFromBitmap("a", dup)
        assertTrue(dup.isRecycled)                       // resident key, no forceReplace: skipped
        assertTrue(c.resident("a")); assertNull(c.getUV("a"))
        c.uploadFromBitmap("b", bmp(8, 8)); c.pump()     // no texture yet: still queued
        assertNull(c.getUV("a"))
        c.initGL(); c.pump()
        c.getUV("a")                                     // a drawn, so b is the oldest
        c.uploadFromBitmap("c", bmp(8, 8)); c.pump()
        assertFalse(c.resident("b"))
        assertEquals(0.5f, c.getUV("c")!!.u0)            // b's slot
        assertEquals(0f, c.getUV("a")!!.u0)
    }

    @Test fun shippedSdfAtlasesMeasureEveryUiString() {
        @Suppress("UNCHECKED_CAST")
        val ui = Lang::class.java.getDeclaredField("strings").apply { isAccessible = true }
            .get(null) as Map<String, Map<String, String>>
        for (face in listOf("NotoSansJP", "KleeOne")) {
            val atlas = GlyphAtlas(32f)
            RuntimeEnvironment.getApplication().assets.open("fonts/$face.meta").use { atlas.loadMeta(it) }
            val rc = RC(QuadBatch(8), TextureArray(), ThumbnailAtlas(8), CoverCache(), ThumbnailAtlas(8),
                ThumbnailAtlas(8), 800f, 600f, 1f).apply { sdfAtlas = atlas }
            // Every string in every language, plus the app's own sample line, must be covered code
            // point by code point.
            for (s in ui.values.flatMap { it.values } + "日本語を読む、ヨミ。")
                for (cp in s.toCodePoints()) assertTrue("$face lacks U+${Integer.toHexString(cp)} in $s", cp in atlas.glyphs)
            // In both faces a CJK glyph measures twice a Latin A at the same size.
            assertEquals(2 * rc.measureText("A", 20), rc.measureText("字", 20))
            assertTrue(rc.textHeight(20) > rc.textAscent(20))
        }
    }

    @Test fun fullBatchFlushesItselfAndRot90TurnsClockwise() {
        val b = QuadBatch(1)
        b.addQuadRot90(10f, 20f, 4f, 8f, 0f, 0f, 1f, 1f, 1f, 1f, 1f, 1f, -3f)
        val v = b.vertices   // screen TL shows the image's BL, screen TR its TL
        // Each vertex takes nine floats, with its texture coordinates at offsets 2 and 3 and the
        // last argument at 8, so vertex 1's coordinates sit at 11 and 12.
        assertEquals(listOf(0f, 1f, 0f, 0f, -3f), listOf(v[2], v[3], v[11], v[12], v[8]))
        b.addQuad(0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f)
        // The batch holds one quad, so adding a second flushes the first and leaves only the new
        // quad, whose last float is 0.
        assertEquals(1, b.count)
        assertEquals(0f, b.vertices[8])
    }
}
