/*
 * Packs many images into one square texture and hands out each image's UV rectangle by key, so
 * that many thumbnails can be drawn from one texture. Callers queue bitmaps from any thread
 * through upload(). The GL thread then calls pump() once per frame, which scales each bitmap,
 * reserves space for it with place(), and writes its pixels into either the atlas's own texture or
 * a TextureArray layer. The layout cursor and the uvs map are shared state. initGL() resets both,
 * and place() also resets both when it runs out of room.
 */
package com.jalnonia

import android.graphics.Bitmap
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * Images shelf-packed into one square texture, [size] px a side, looked up by key.
 *
 * Without [array] the atlas owns a `GL_TEXTURE_2D` ([ownTextureId], drawn as layer -2; detail
 * screens also pack their own images into it from (0,0)). With [array] it packs into that
 * [TextureArray] layer instead (the Continue row: layer 5), and [size] should be the array's.
 *
 * [upload] may run on any thread: the image waits until [pump] runs on the GL thread. When an
 * image no longer fits, every entry is dropped and packing starts again at (0,0).
 */
class ThumbnailAtlas(val size: Int, private val array: TextureArray? = null, private val layer: Int = 0) {

    /** GL name of the own texture; 0 until it exists (and always 0 for an array-backed atlas). */
    var ownTextureId = 0; private set

    /**
     * A concurrent map, so that getUV() can read from any thread while pump() writes entries on
     * the GL thread.
     */
    private val uvs = ConcurrentHashMap<String, CoverCache.SlotUV>()
    /**
     * Guarded by synchronized(pending). Insertion order makes images upload first-in first-out.
     * Queuing a key again replaces its bitmap but keeps the key's original place in the queue.
     */
    private val pending = LinkedHashMap<String, Bitmap>()

    /**
     * The shelf cursor: the x where the next image goes, the top of the current shelf, and the
     * tallest height placed on that shelf so far.
     */
    private var shelfX = 0
    private var shelfY = 0
    private var shelfH = 0

    /** Allocate the texture (own mode). Call on the GL thread; older entries are dropped. */
    fun initGL() {
        // A newly allocated texture holds none of the old pixels, so the stored UVs and the layout
        // cursor are discarded with it.
        uvs.clear(); shelfX = 0; shelfY = 0; shelfH = 0
        // In array mode the TextureArray owns the texture, so only the layout is reset.
        if (array != null) return
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        allocRgbaTexture(ids[0], size)
        // This is assigned only after allocation, so isReady() does not report true before the
        // storage exists.
        ownTextureId = ids[0]
    }

    /** Whether the backing texture exists. */
    fun isReady(): Boolean = if (array != null) array.textureId != 0 else ownTextureId != 0

    /** Where [key]'s image sits, or null when it is not (yet) uploaded. */
    fun getUV(key: String): CoverCache.SlotUV? = uvs[key]

    /** Queue an image for [key]; any thread. The atlas owns [bmp] from here on. */
    fun upload(key: String, bmp: Bitmap) {
        // put() returns the bitmap that was queued before for this key. That bitmap will never be
        // uploaded, so it is recycled, unless the same instance was queued twice.
        synchronized(pending) { pending.put(key, bmp) }?.takeIf { it !== bmp }?.recycle()
    }

    /** Upload the queued images; GL thread, once per frame. Waits until [isReady]. */
    fun pump() {
        // Queued images stay in pending until the backing texture exists.
        if (!isReady()) return
        while (true) {
            // Only one entry is removed while the lock is held. The scaling and the GL upload run
            // outside the lock, so upload() callers are never blocked by that work.
            val (key, bmp) = synchronized(pending) {
                val it = pending.entries.iterator()
                // Because synchronized is inline, this return leaves pump() itself once the queue
                // is empty.
                if (!it.hasNext()) return
                val e = it.next(); it.remove()
                e.key to e.value
            }
            try {
                // Scales the longer side down to at most size, and never scales up. For example, a
                // 2048×1024 bitmap in a 1024 atlas gets fit 0.5 and becomes 1024×512.
                val fit = minOf(1f, size.toFloat() / maxOf(bmp.width, bmp.height))
                // A very thin image could otherwise round down to a width or height of 0.
                val w = (bmp.width * fit).toInt().coerceAtLeast(1)
                val h = (bmp.height * fit).toInt().coerceAtLeast(1)
                // Any other config is copied to ARGB_8888, so the pixels are 4 bytes each,
                // matching the GL_RGBA / GL_UNSIGNED_BYTE upload below.
                val argb = if (bmp.config == Bitmap.Config.ARGB_8888) bmp else bmp.copy(Bitmap.Config.ARGB_8888, false)
                val src = if (w == argb.width && h == argb.height) argb
                    else Bitmap.createScaledBitmap(argb, w, h, true).also { if (argb !== bmp) argb.recycle() }
                // Space is reserved before the pixels are written. Because of that, a reset inside
                // place() discards the older UVs before this image lands at (0,0).
                val at = place(key, w, h)
                // Holds w×h pixels at 4 bytes each. An ARGB_8888 bitmap stores its bytes in
                // R,G,B,A order, which is the order GL_RGBA expects.
                val buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder())
                src.copyPixelsToBuffer(buf); buf.position(0)
                if (array != null) array.upload(layer, at[0], at[1], w, h, buf)
                else {
                    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, ownTextureId)
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, at[0], at[1], w, h,
                        GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf)
                }
                // The intermediate copy and the scaled bitmap are freed here. The caller's bitmap
                // is freed in the finally block even when the upload throws.
                if (src !== bmp) src.recycle()
            } finally {
                bmp.recycle()
            }
        }
    }

    /**
     * Reserve w×h (at most [size] a side) for [key] and record its UVs; returns {x, y}.
     * Shelves fill left to right; a new shelf starts below the tallest image of the last one.
     * When the image fits nowhere, every entry is dropped and packing restarts at (0,0).
     */
    internal fun place(key: String, w: Int, h: Int): IntArray {
        // Starts a new shelf when the image is too wide for the current one. For example, with
        // size 1024, shelfX 900 and w 200, the sum 1100 is past the edge, so x returns to 0 and y
        // drops by shelfH.
        if (shelfX + w > size) { shelfX = 0; shelfY += shelfH; shelfH = 0 }
        // No room is left below, so every stored UV is dropped and packing restarts at the top
        // left. The old pixels are then overwritten by later images.
        if (shelfY + h > size) { uvs.clear(); shelfX = 0; shelfY = 0; shelfH = 0 }
        val x = shelfX; val y = shelfY
        shelfX += w; shelfH = maxOf(shelfH, h)
        // UVs are the pixel rectangle divided by size. For example, x 256 and w 128 in a 1024
        // atlas gives u from 0.25 to 0.375.
        uvs[key] = CoverCache.SlotUV(x.toFloat() / size, y.toFloat() / size,
            (x + w).toFloat() / size, (y + h).toFloat() / size)
        return intArrayOf(x, y)
    }
}
