/*
 * Packs cover bitmaps into a grid of slots in one GL texture. Any thread queues bitmaps in
 * pending; the GL thread's pump drains them, claims a slot for each key and copies the pixels in,
 * and getUV turns the slot index into texture coordinates. Both maps share one lock, and slot
 * order follows access, so a cover that keeps being drawn is not evicted.
 */
package com.jalnonia

import android.graphics.Bitmap
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Library covers in one GL texture of fixed slots, least recently drawn evicted first.
 *
 * Worker threads hand bitmaps to [uploadFromBitmap]; they wait in a queue until the GL thread
 * runs [pump], which scales each into its slot, uploads it and recycles it. The texture has its
 * own layer code (-4), apart from the cover atlas that detail screens
 * overwrite from (0,0).
 */
class CoverCache(val size: Int = 2048, val cols: Int = 10, val rows: Int = 7) {

    class SlotUV(val u0: Float, val v0: Float, val u1: Float, val v1: Float)

    /** GL name; 0 until [initGL]. */
    var textureId = 0; private set

    /**
     * Integer division: with the defaults each slot is 204×292 pixels, which leaves 8 columns and
     * 4 rows of texels unused.
     */
    val slotW = size / cols
    val slotH = size / rows

    private val lock = Any()
    /** key → slot index, in least-recently-used order. */
    private val slots = LinkedHashMap<String, Int>(64, 0.75f, true)
    private val pending = LinkedHashMap<String, Bitmap>()

    /** Allocate the texture. Call on the GL thread; slots from an older context are dropped. */
    fun initGL() {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        textureId = ids[0]
        allocRgbaTexture(textureId, size)
        synchronized(lock) { slots.clear() }
    }

    /** The UVs of an uploaded cover, marking it recently used; draw thread. */
    fun getUV(key: String): SlotUV? {
        val i = synchronized(lock) { slots[key] } ?: return null
        // Example: slot 13 with 10 columns is column 3, row 1, so x = 612, y = 292 and u0 ≈ 0.299.
        val x = (i % cols) * slotW; val y = (i / cols) * slotH
        return SlotUV(x.toFloat() / size, y.toFloat() / size,
            (x + slotW).toFloat() / size, (y + slotH).toFloat() / size)
    }

    /** Whether the key is uploaded or waiting to be; any thread. */
    fun resident(key: String): Boolean = synchronized(lock) { key in pending || slots.containsKey(key) }

    /**
     * Queue a cover; any thread. The cache owns [bmp] from here on. A resident key is skipped
     * unless [forceReplace].
     */
    fun uploadFromBitmap(key: String, bmp: Bitmap, forceReplace: Boolean = false) {
        val dropped = synchronized(lock) {
            // A skipped bitmap is returned so that it gets recycled; a bitmap already queued under
            // the key is recycled unless it is the same object.
            if (!forceReplace && (key in pending || slots.containsKey(key))) bmp
            else pending.put(key, bmp)?.takeIf { it !== bmp }
        }
        dropped?.recycle()
    }

    /** Upload the queued covers; GL thread, once per frame. Waits until the texture exists. */
    fun pump() {
        if (textureId == 0) return
        while (true) {
            val (key, bmp) = synchronized(lock) {
                val it = pending.entries.iterator()
                // Returns from pump itself once the queue is empty.
                if (!it.hasNext()) return
                val e = it.next(); it.remove()
                e.key to e.value
            }
            val slot = synchronized(lock) { claim(key) }
            try {
                val argb = if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
                // A scaled copy recycles only the intermediate ARGB copy, never bmp itself, which
                // the finally block recycles on every path.
                val scaled = if (argb.width == slotW && argb.height == slotH) argb
                    else Bitmap.createScaledBitmap(argb, slotW, slotH, true).also { if (argb !== bmp) argb.recycle() }
                val buf = ByteBuffer.allocateDirect(slotW * slotH * 4).order(ByteOrder.nativeOrder())
                scaled.copyPixelsToBuffer(buf); buf.position(0)
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId)
                GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, (slot % cols) * slotW, (slot / cols) * slotH,
                    slotW, slotH, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
                if (scaled !== bmp) scaled.recycle()
            } finally {
                bmp.recycle()
            }
        }
    }

    /** The slot for [key]: its own, a free one, or the least recently used one. Under [lock]. */
    internal fun claim(key: String): Int {
        slots[key]?.let { return it }
        // Free slots are filled lowest index first.
        val slot = if (slots.size < cols * rows) {
            val used = slots.values.toHashSet()
            (0 until cols * rows).first { it !in used }
        } else {
            // Every slot is taken: evict the least recently used key and reuse its slot.
            val it = slots.entries.iterator()
            val e = it.next(); it.remove()
            e.value
        }
        slots[key] = slot
        return slot
    }
}
