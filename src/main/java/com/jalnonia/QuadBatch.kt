/*
 * Collects quads on the CPU as interleaved floats in `vertices`, then uploads them to one dynamic
 * VBO and draws them with a static index buffer built once for the full capacity. initGL must run
 * on the GL thread before the first flush, because it creates the VAO that holds the attribute
 * layout and the index buffer binding. A frame calls begin, then any number of addQuad or
 * addQuadRot90 calls, all of which go through put, then flush with the quad program already bound.
 * When put finds the batch full, it flushes mid-frame and refills the array from the start.
 */
package com.jalnonia

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * A CPU list of textured, tinted quads flushed to GL in one draw call.
 *
 * Pixel coordinates, origin top left. Each vertex is pos(2) uv(2) rgba(4) layer(1); the
 * attribute locations are fixed and shared by both [ShaderProgram] programs. The layer picks
 * the texture in the shader: `>= 0` a [TextureArray] layer, -2 the cover atlas,
 * -3 the SDF glyph texture, -4 the [CoverCache] texture.
 *
 * Quads are recorded whatever the GL ids are, so tests can read [count] and [vertices].
 * A full batch flushes itself and starts over.
 */
class QuadBatch(val capacity: Int) {

    /** Quads recorded since [begin] (or since the last self-flush). */
    var count = 0; private set
    /** Vertex floats, [FLOATS_PER_QUAD] per quad. */
    val vertices = FloatArray(capacity * FLOATS_PER_QUAD)

    /**
     * Direct, native-order staging buffer sized for a full batch, since GL reads uploads from
     * native memory; flush copies only the used prefix into it.
     */
    private val vbuf: FloatBuffer = ByteBuffer.allocateDirect(vertices.size * 4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer()
    private var vao = 0
    private var vbo = 0
    private var ibo = 0

    /** Create the VAO, a dynamic VBO and a static index buffer. Call on the GL thread. */
    fun initGL() {
        val ids = IntArray(1)
        GLES30.glGenVertexArrays(1, ids, 0); vao = ids[0]
        GLES30.glBindVertexArray(vao)
        GLES30.glGenBuffers(1, ids, 0); vbo = ids[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // The VBO is allocated at full capacity with no data, and flush overwrites only its
        // leading bytes with glBufferSubData, so the buffer is never resized.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vertices.size * 4, null, GLES30.GL_DYNAMIC_DRAW)
        // Two triangles per quad over the four corners TL, TR, BR, BL.
        val idx = ByteBuffer.allocateDirect(capacity * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        // Quad q owns vertices 4q to 4q+3; for q = 2 the indices are 8,9,10 and 8,10,11, that is
        // TL-TR-BR and TL-BR-BL.
        for (q in 0 until capacity) {
            val b = q * 4
            idx.put(b.toShort()); idx.put((b + 1).toShort()); idx.put((b + 2).toShort())
            idx.put(b.toShort()); idx.put((b + 2).toShort()); idx.put((b + 3).toShort())
        }
        idx.position(0)
        GLES30.glGenBuffers(1, ids, 0); ibo = ids[0]
        // The element buffer is bound while the VAO is bound, so the VAO keeps it and flush only
        // has to bind the VAO.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, capacity * 6 * 2, idx, GLES30.GL_STATIC_DRAW)
        // Byte offsets within each 36-byte vertex are pos 0, uv 8, colour 16 and layer 32, in the
        // same order that put writes them.
        val stride = FLOATS_PER_VERTEX * 4
        GLES30.glEnableVertexAttribArray(ATTR_POS)
        GLES30.glVertexAttribPointer(ATTR_POS, 2, GLES30.GL_FLOAT, false, stride, 0)
        GLES30.glEnableVertexAttribArray(ATTR_UV)
        GLES30.glVertexAttribPointer(ATTR_UV, 2, GLES30.GL_FLOAT, false, stride, 8)
        GLES30.glEnableVertexAttribArray(ATTR_COLOR)
        GLES30.glVertexAttribPointer(ATTR_COLOR, 4, GLES30.GL_FLOAT, false, stride, 16)
        GLES30.glEnableVertexAttribArray(ATTR_LAYER)
        GLES30.glVertexAttribPointer(ATTR_LAYER, 1, GLES30.GL_FLOAT, false, stride, 32)
        // Unbinding stops later element-buffer binds elsewhere from changing this VAO.
        GLES30.glBindVertexArray(0)
    }

    /** Start a new batch. */
    fun begin() { count = 0 }

    /**
     * Add an axis-aligned quad at (x, y) of size w×h with UVs (u0, v0)-(u1, v1), tint r,g,b,a,
     * texture [layer], turned by [rotation] radians around its centre.
     */
    fun addQuad(x: Float, y: Float, w: Float, h: Float,
                u0: Float, v0: Float, u1: Float, v1: Float,
                r: Float = 1f, g: Float = 1f, b: Float = 1f, a: Float = 1f,
                layer: Float = 0f, rotation: Float = 0f) {
        if (rotation == 0f) {
            put(x, y, x + w, y, x + w, y + h, x, y + h,
                u0, v0, u1, v0, u1, v1, u0, v1, r, g, b, a, layer)
            return
        }
        // Each corner offset (±hx, ±hy) from the centre is turned by x' = x·c − y·s, y' = x·s +
        // y·c; with y pointing down, a positive angle turns clockwise on screen. For example, w =
        // h = 2 at π/2 maps the TL offset (−1, −1) to (1, −1), the top right.
        val cx = x + w / 2f; val cy = y + h / 2f
        val c = cos(rotation); val s = sin(rotation)
        val hx = w / 2f; val hy = h / 2f
        put(cx + (-hx * c - -hy * s), cy + (-hx * s + -hy * c),
            cx + (hx * c - -hy * s), cy + (hx * s + -hy * c),
            cx + (hx * c - hy * s), cy + (hx * s + hy * c),
            cx + (-hx * c - hy * s), cy + (-hx * s + hy * c),
            u0, v0, u1, v0, u1, v1, u0, v1, r, g, b, a, layer)
    }

    /**
     * Fill the screen rectangle with the image turned 90° clockwise: the image's top edge
     * lands on the right, so the screen width is the image's height (vertical text).
     */
    fun addQuadRot90(x: Float, y: Float, w: Float, h: Float,
                     u0: Float, v0: Float, u1: Float, v1: Float,
                     r: Float, g: Float, b: Float, a: Float, layer: Float) {
        // Screen TL, TR, BR, BL take the image's BL, TL, TR, BR.
        put(x, y, x + w, y, x + w, y + h, x, y + h,
            u0, v1, u0, v0, u1, v0, u1, v1, r, g, b, a, layer)
    }

    /** Draw the recorded quads. The caller has bound the program and the textures. */
    fun flush() {
        if (count == 0) return
        // The float count to upload is count × 36, so 3 quads give 108 floats, 432 bytes.
        val n = count * FLOATS_PER_QUAD
        // put fills the buffer from position 0, and the second rewind lets glBufferSubData read
        // those floats from the start.
        vbuf.position(0)
        vbuf.put(vertices, 0, n)
        vbuf.position(0)
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, n * 4, vbuf)
        // Six indices per quad; the last argument is a byte offset into the bound element buffer.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, count * 6, GLES30.GL_UNSIGNED_SHORT, 0)
        GLES30.glBindVertexArray(0)
    }

    private fun put(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float,
                    s0: Float, t0: Float, s1: Float, t1: Float, s2: Float, t2: Float, s3: Float, t3: Float,
                    r: Float, g: Float, b: Float, a: Float, layer: Float) {
        // On a full batch, the recorded quads are drawn with whatever program and textures are
        // bound at that moment, and the array is then reused from the start.
        if (count == capacity) { flush(); count = 0 }
        var i = count * FLOATS_PER_QUAD
        fun v(x: Float, y: Float, u: Float, t: Float) {
            vertices[i++] = x; vertices[i++] = y; vertices[i++] = u; vertices[i++] = t
            vertices[i++] = r; vertices[i++] = g; vertices[i++] = b; vertices[i++] = a
            vertices[i++] = layer
        }
        v(x0, y0, s0, t0); v(x1, y1, s1, t1); v(x2, y2, s2, t2); v(x3, y3, s3, t3)
        // count rises only after all 36 floats are written, so flush never sees a half-written
        // quad.
        count++
    }

    companion object {
        const val ATTR_POS = 0
        const val ATTR_UV = 1
        const val ATTR_COLOR = 2
        const val ATTR_LAYER = 3
        const val FLOATS_PER_VERTEX = 9
        const val FLOATS_PER_QUAD = FLOATS_PER_VERTEX * 4
    }
}
