/*
 * Receives decoded video frames and makes them available to GL rendering. The decoder draws into
 * surface, which is backed by a SurfaceTexture on an external OES texture. The frame-available
 * callback runs on another thread and only sets a volatile flag. update() on the GL thread then
 * latches the frame, copies the transform, and bumps frameSerial, so consumers can tell whether a
 * new frame arrived. initGL() must run on the GL thread before anything else, and it replaces the
 * Surface every time it runs.
 */
package com.jalnonia

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES30
import android.opengl.Matrix
import android.view.Surface

/**
 * Where the player renders: a SurfaceTexture on an external OES texture, plus the square RGBA
 * texture ([fboCapacity] a side) that [VideoBlit] copies each new frame into.
 *
 * The decoder calls back on its own thread and only marks a frame pending; [update] on the GL
 * thread latches it, refreshes [transformMatrix] and bumps [frameSerial].
 */
class VideoSurface(val fboCapacity: Int = 2048) {

    /**
     * The external texture the SurfaceTexture writes into. It must be sampled as
     * GL_TEXTURE_EXTERNAL_OES, through bindOes().
     */
    var oesTextureId = 0; private set
    /**
     * The square RGBA copy target, fboCapacity pixels on each side.
     */
    var rgbTextureId = 0; private set

    /** The Surface the player draws into; null until [initGL]. Changes on every [initGL]. */
    @Volatile var surface: Surface? = null; private set
    private var surfaceTexture: SurfaceTexture? = null

    /** Whether the OES texture holds a decoded frame. */
    @Volatile var frameReady = false; private set
    /** Incremented for every latched frame. */
    @Volatile var frameSerial = 0L; private set
    /** The SurfaceTexture's UV transform for the latched frame. */
    val transformMatrix = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

    /**
     * Set on the decoder's callback thread and cleared on the GL thread, so it is volatile.
     */
    @Volatile private var pending = false

    /** Create both textures, the SurfaceTexture and its Surface; GL thread. */
    fun initGL() {
        // Ids from an older context are gone with it; deleting them here could hit new textures.
        surface?.release(); surface = null
        surfaceTexture?.release(); surfaceTexture = null
        // Clearing these keeps the code from latching or drawing a frame that belonged to the
        // released SurfaceTexture.
        frameReady = false; pending = false
        val ids = IntArray(2)
        GLES30.glGenTextures(2, ids, 0)
        oesTextureId = ids[0]; rgbTextureId = ids[1]
        // An external OES texture accepts only CLAMP_TO_EDGE wrapping. Linear filtering is set for
        // sampling the video.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

        allocRgbaTexture(rgbTextureId, fboCapacity)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)

        // The SurfaceTexture attaches to the OES texture in the current context, so this must run
        // on the GL thread after the texture exists.
        val st = SurfaceTexture(oesTextureId)
        // updateTexImage() may only be called on the thread that holds the GL context, so the
        // callback just records that a frame is waiting.
        st.setOnFrameAvailableListener { pending = true }
        surfaceTexture = st
        // A new Surface on every initGL(). Anything still holding the previous one is drawing into
        // a released Surface.
        surface = Surface(st)
    }

    /** Latch a pending frame; GL thread, once per frame. */
    fun update() {
        // Does nothing before initGL().
        val st = surfaceTexture ?: return
        if (!pending) return
        // The flag is cleared before latching. A frame that arrives during updateTexImage() sets
        // it again and is latched on the next call instead of being missed.
        pending = false
        // Latches only the newest frame. Several frames that arrive between two calls become one,
        // so frameSerial counts latched frames, not decoded frames.
        st.updateTexImage()
        // The transform maps texture coordinates for this frame, for example to flip or crop it.
        // It has to be re-read after every latch.
        st.getTransformMatrix(transformMatrix)
        frameSerial++
        frameReady = true
    }

    /** Bind the OES texture on the active unit. */
    fun bindOes() {
        // Binds to whichever texture unit is currently active, so the caller selects the unit
        // first.
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId)
    }
}
