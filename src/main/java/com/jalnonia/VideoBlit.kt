package com.jalnonia

import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix

/**
 * Blits the live video out of the external OES texture, through the
 * SurfaceTexture transform matrix and letterboxed to the screen viewport, into
 * [VideoSurface]'s RGBA texture.
 *
 * The blit is gated on the frame serial, the screen size, the content aspect
 * and the target texture, so a static frame costs nothing.
 */
class VideoBlit(private val videoSurface: VideoSurface) {

    private var shader: ShaderProgram? = null
    private val batch = QuadBatch(4)
    private val proj = FloatArray(16)

    private var fbo = 0
    private var fboTex = 0             // texture currently attached to fbo

    private var blittedSerial = -1L
    private var blittedKey = 0L

    /** What was blitted, described in viewport pixels (origin top left). */
    var quadX = 0f; private set
    var quadY = 0f; private set
    var quadW = 0f; private set
    var quadH = 0f; private set

    /** UV extent of the valid content within the RGBA texture. */
    var texU = 1f; private set
    var texV = 1f; private set

    /** Viewport size to letterbox against, in pixels. */
    var screenWidth = 0
    var screenHeight = 0

    /** Content dimensions. The aspect ratio used for the fit. */
    var videoWidth = 0
    var videoHeight = 0

    /** Top align the letterbox instead of centering it. */
    var topAlign = false

    /** Whether the RGBA texture holds a blitted frame. */
    var frameReady = false

    /** Duration of the last blit, in milliseconds. */
    var lastBlitMs = 0f; private set

    /** Take the shader, set up the batch and reset all state. Call on the GL thread. */
    fun initGL(shader: ShaderProgram) {
        this.shader = shader
        batch.initGL()
        fbo = 0
        fboTex = 0
        blittedSerial = -1L
        blittedKey = 0L
        frameReady = false
    }

    /**
     * Blit the current video frame into the RGBA texture if its content changed.
     * Returns true only when a blit was performed.
     */
    fun blit(): Boolean {
        val sh = shader ?: return false
        val texId = videoSurface.rgbTextureId
        val cap = videoSurface.fboCapacity
        // Every source and target must exist and the video surface must hold a frame; otherwise
        // nothing is drawn and frameReady keeps its old value.
        if (texId == 0 || cap <= 0 || videoSurface.oesTextureId == 0 || !videoSurface.frameReady) return false

        // The drawn area is capped at the RGBA texture capacity in both axes, since texU and texV
        // divide by the same cap.
        val outW = screenWidth.coerceAtMost(cap)
        val outH = screenHeight.coerceAtMost(cap)
        if (outW <= 0 || outH <= 0) return false

        // Gate on (frame, size, aspect): a static frame with nothing changed costs
        // nothing.
        val key = (outW.toLong() shl 48) or (outH.toLong() shl 32) or
                (videoWidth.toLong() shl 17) or (videoHeight.toLong() shl 1) or
                (if (topAlign) 1L else 0L)
        val serial = videoSurface.frameSerial
        // Skip only when the frame serial, the packed size/aspect/align key and the target texture
        // all match the last blit; a new target texture forces a blit even for a static frame.
        if (serial == blittedSerial && key == blittedKey && fboTex == texId) return false

        val t0 = System.nanoTime()

        // (Re)create the framebuffer when there is none or the backing texture changed.
        if (fbo == 0 || fboTex != texId) {
            if (fbo != 0) GLES30.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
            val ids = IntArray(1); GLES30.glGenFramebuffers(1, ids, 0); fbo = ids[0]
            fboTex = texId
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                    GLES30.GL_TEXTURE_2D, texId, 0)
            val st = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
            // Unbind before acting on the status, so the default framebuffer is bound on the
            // failure path too.
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)

            if (st != GLES30.GL_FRAMEBUFFER_COMPLETE) {
                Diag.report("blit:fbo", null,
                    "framebuffer status 0x${Integer.toHexString(st)}")
                GLES30.glDeleteFramebuffers(1, intArrayOf(fbo), 0)
                // Zeroing both lets the next call retry creation instead of using an incomplete
                // framebuffer.
                fbo = 0; fboTex = 0
                return false
            }
        }

        // Save the GL state that is restored after the pass.
        val prevProgram = IntArray(1)
        // The caller's pass continues after this, so its program, viewport, scissor enable and
        // box, and clear color are put back afterwards.
        GLES30.glGetIntegerv(GLES30.GL_CURRENT_PROGRAM, prevProgram, 0)
        val prevView = IntArray(4)
        GLES30.glGetIntegerv(GLES30.GL_VIEWPORT, prevView, 0)
        val prevScissor = GLES30.glIsEnabled(GLES30.GL_SCISSOR_TEST)
        val prevBox = IntArray(4)
        GLES30.glGetIntegerv(GLES30.GL_SCISSOR_BOX, prevBox, 0)
        val prevClear = FloatArray(4)
        GLES30.glGetFloatv(GLES30.GL_COLOR_CLEAR_VALUE, prevClear, 0)

        // Render into the top left of the RGBA texture, origin top left.
        Matrix.orthoM(proj, 0, 0f, outW.toFloat(), outH.toFloat(), 0f, -1f, 1f)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo)
        GLES30.glViewport(0, 0, outW, outH)
        // Clear only the region that is drawn.
        GLES30.glEnable(GLES30.GL_SCISSOR_TEST)
        GLES30.glScissor(0, 0, outW, outH)
        // Bars outside the quad stay transparent black.
        GLES30.glClearColor(0f, 0f, 0f, 0f)
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glDisable(GLES30.GL_SCISSOR_TEST)

        sh.useExternal()
        GLES30.glUniformMatrix4fv(sh.uProjExt, 1, false, proj, 0)
        GLES30.glUniformMatrix4fv(sh.uTexMatExt, 1, false, videoSurface.transformMatrix, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glUniform1i(sh.uTexExt, 0)
        videoSurface.bindOes()

        // Letterbox the content to the viewport, in top-origin pixels.
        val vw = if (videoWidth > 0) videoWidth.toFloat() else 4f
        val vh = if (videoHeight > 0) videoHeight.toFloat() else 3f
        val aspect = vw / vh
        val qw: Float; val qh: Float; val qx: Float; val qy: Float
        // A wider viewport is pillarboxed at full height; e.g. 1920x1080 with 4:3 gives qw=1440,
        // qx=240. Otherwise it is letterboxed at full width, and topAlign applies only there.
        if (outW.toFloat() / outH > aspect) { qh = outH.toFloat(); qw = qh * aspect; qx = (outW - qw) / 2f; qy = 0f }
        else { qw = outW.toFloat(); qh = qw / aspect; qx = 0f; qy = if (topAlign) 0f else (outH - qh) / 2f }
        quadX = qx; quadY = qy; quadW = qw; quadH = qh

        // The quad's vertical texcoord is flipped (v0=1, v1=0).
        batch.begin()
        batch.addQuad(qx, qy, qw, qh, 0f, 1f, 1f, 0f, rotation = 0f)
        batch.flush()

        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
        GLES30.glViewport(prevView[0], prevView[1], prevView[2], prevView[3])
        if (prevScissor) GLES30.glEnable(GLES30.GL_SCISSOR_TEST)
        GLES30.glScissor(prevBox[0], prevBox[1], prevBox[2], prevBox[3])
        GLES30.glClearColor(prevClear[0], prevClear[1], prevClear[2], prevClear[3])
        GLES30.glUseProgram(prevProgram[0])

        // Content UVs within the RGBA texture; the drawn size is capped at the
        // FBO capacity.
        texU = outW.toFloat() / cap
        texV = outH.toFloat() / cap

        // Recorded only after a completed pass, so any earlier return leads to another attempt on
        // the next call.
        blittedSerial = serial
        blittedKey = key
        frameReady = true

        lastBlitMs = (System.nanoTime() - t0) / 1_000_000f
        return true
    }
}
