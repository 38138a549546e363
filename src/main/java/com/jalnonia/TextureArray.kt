/*
 * Wraps one immutable-storage 2D texture array. initGL allocates a single mip level for every
 * layer, upload writes sub-rectangles into one layer, and uploadWhite fills a white patch at a
 * layer's origin for solid-coloured quads. allocRgbaTexture makes the same kind of allocation for
 * a plain 2D texture whose name the caller already generated. Both use linear filtering with
 * clamped edges, so sampling near a border never wraps to the opposite side.
 */
package com.jalnonia

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A square RGBA `GL_TEXTURE_2D_ARRAY` of [layers] layers, [size] px a side. The quad shader
 * samples it for every quad whose layer is >= 0.
 */
class TextureArray(val size: Int = 2048, val layers: Int = 6) {

    /** GL name; 0 until [initGL]. */
    var textureId = 0; private set

    /** Allocate the storage. Call on the GL thread. */
    fun initGL() {
        val ids = IntArray(1)
        GLES30.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textureId)
        // glTexStorage3D fixes size and format for good; the defaults of 2048 and 6 layers take
        // 2048·2048·4·6 bytes, which is 96 MiB.
        GLES30.glTexStorage3D(GLES30.GL_TEXTURE_2D_ARRAY, 1, GLES30.GL_RGBA8, size, size, layers)
        // A linear min filter without mipmaps matches the single level allocated above.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    /** Write RGBA bytes (w×h) at (x, y) of [layer]. */
    fun upload(layer: Int, x: Int, y: Int, w: Int, h: Int, rgba: ByteBuffer) {
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textureId)
        GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0, x, y, layer, w, h, 1,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, rgba)
    }

    /** The white texel behind solids: texel (0,0) of [layer] (RC.whiteU/V/whiteLayer). */
    fun uploadWhite(layer: Int = 0) {
        // 2×2 so linear filtering at the texel centre stays white.
        val buf = ByteBuffer.allocateDirect(16).order(ByteOrder.nativeOrder())
        // Sixteen bytes make four texels of four 0xFF channels, all opaque white.
        repeat(16) { buf.put(0xFF.toByte()) }
        buf.position(0)
        upload(layer, 0, 0, 2, 2, buf)
    }
}

/** Binds [id] as an empty [size]² RGBA 2D texture with linear filtering and clamped edges. */
internal fun allocRgbaTexture(id: Int, size: Int) {
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id)
    // Null data allocates storage whose contents are undefined until written.
    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, size, size, 0,
        GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
}
