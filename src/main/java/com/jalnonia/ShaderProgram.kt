/*
 * Compiles and links two GLSL ES 3.00 programs whose attribute locations come from QuadBatch, and
 * caches their uniform locations. init must run once on the GL thread before use or useExternal.
 * use binds the quad program and puts its four samplers on units 0 to 3, while the external
 * program leaves its uniforms to the caller. compile and link delete the failed object and throw a
 * RuntimeException carrying the GL info log.
 */
package com.jalnonia

import android.opengl.GLES30

/**
 * The two GL programs over the [QuadBatch] vertex layout:
 * - the quad program: a [TextureArray] layer for layers >= 0, the cover atlas for -2, the SDF
 *   glyph texture for -3 (alpha from the distance field) and the [CoverCache] texture for -4;
 * - the external program [VideoBlit] uses: an OES texture with the SurfaceTexture matrix applied
 *   to the UVs.
 */
class ShaderProgram {

    /**
     * Filled by init; -1 is what GL returns for a uniform it can't find, and uniform calls given
     * -1 are ignored.
     */
    var program = 0; private set
    var uProj = -1; private set
    private var uTexArray = -1
    private var uCover = -1
    private var uSdf = -1
    private var uCoverCache = -1

    var programExt = 0; private set
    var uProjExt = -1; private set
    var uTexMatExt = -1; private set
    var uTexExt = -1; private set

    /** Compile and link both programs. Call on the GL thread. */
    fun init() {
        program = link(VERT, FRAG)
        uProj = GLES30.glGetUniformLocation(program, "uProj")
        uTexArray = GLES30.glGetUniformLocation(program, "uTexArray")
        uCover = GLES30.glGetUniformLocation(program, "uCover")
        uSdf = GLES30.glGetUniformLocation(program, "uSdf")
        uCoverCache = GLES30.glGetUniformLocation(program, "uCoverCache")
        programExt = link(VERT_EXT, FRAG_EXT)
        uProjExt = GLES30.glGetUniformLocation(programExt, "uProj")
        uTexMatExt = GLES30.glGetUniformLocation(programExt, "uTexMat")
        uTexExt = GLES30.glGetUniformLocation(programExt, "uTex")
    }

    /** Bind the quad program, its projection and its four textures (units 0-3). */
    fun use(proj: FloatArray, texArrayId: Int, coverTexId: Int, sdfTexId: Int, coverCacheTexId: Int = 0) {
        GLES30.glUseProgram(program)
        GLES30.glUniformMatrix4fv(uProj, 1, false, proj, 0)
        // Each sampler uniform gets the unit number, not the texture name, so the order array 0,
        // cover 1, SDF 2, cover cache 3 must match the bind calls.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texArrayId)
        GLES30.glUniform1i(uTexArray, 0)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, coverTexId)
        GLES30.glUniform1i(uCover, 1)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE2)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, sdfTexId)
        GLES30.glUniform1i(uSdf, 2)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE3)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, coverCacheTexId)
        GLES30.glUniform1i(uCoverCache, 3)
        // Unit 0 is left active, so later texture binds land on unit 0.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
    }

    /** Bind the external-texture program; the caller sets [uProjExt], [uTexMatExt], [uTexExt]. */
    fun useExternal() {
        GLES30.glUseProgram(programExt)
    }

    private fun compile(type: Int, src: String): Int {
        val s = GLES30.glCreateShader(type)
        GLES30.glShaderSource(s, src)
        GLES30.glCompileShader(s)
        val ok = IntArray(1)
        GLES30.glGetShaderiv(s, GLES30.GL_COMPILE_STATUS, ok, 0)
        // The shader is deleted before throwing, so a failed compile doesn't keep it alive.
        if (ok[0] == 0) {
            val log = GLES30.glGetShaderInfoLog(s)
            GLES30.glDeleteShader(s)
            throw RuntimeException("shader compile: $log")
        }
        return s
    }

    private fun link(vs: String, fs: String): Int {
        val v = compile(GLES30.GL_VERTEX_SHADER, vs)
        val f = compile(GLES30.GL_FRAGMENT_SHADER, fs)
        val p = GLES30.glCreateProgram()
        GLES30.glAttachShader(p, v)
        GLES30.glAttachShader(p, f)
        GLES30.glLinkProgram(p)
        // Attached shaders are only flagged for deletion here, and GL frees them along with the
        // program.
        GLES30.glDeleteShader(v)
        GLES30.glDeleteShader(f)
        val ok = IntArray(1)
        GLES30.glGetProgramiv(p, GLES30.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) {
            val log = GLES30.glGetProgramInfoLog(p)
            GLES30.glDeleteProgram(p)
            throw RuntimeException("program link: $log")
        }
        return p
    }

    companion object {
        /**
         * The attribute declarations are built from QuadBatch's constants, so the GLSL locations
         * always match the glVertexAttribPointer calls in QuadBatch.initGL.
         */
        private val ATTRS = """
layout(location = ${QuadBatch.ATTR_POS}) in vec2 aPos;
layout(location = ${QuadBatch.ATTR_UV}) in vec2 aUv;
layout(location = ${QuadBatch.ATTR_COLOR}) in vec4 aColor;
layout(location = ${QuadBatch.ATTR_LAYER}) in float aLayer;
"""

        private val VERT = """#version 300 es
$ATTRS
uniform mat4 uProj;
out vec2 vUv;
out vec4 vColor;
out float vLayer;
void main() {
    vUv = aUv; vColor = aColor; vLayer = aLayer;
    gl_Position = uProj * vec4(aPos, 0.0, 1.0);
}
"""

        /**
         * Layers are picked with half-way thresholds, so a value slightly off an integer still
         * selects the right texture: 0 and up the array, -1 and -2 the cover atlas, -3 the SDF
         * texture, -4 and below the cover cache. For SDF quads, alpha ramps from 0 to 1 as the
         * distance crosses 0.5 over about one pixel, since fwidth measures how much d changes per
         * pixel; the max keeps that ramp from shrinking to a zero-width step.
         */
        private val FRAG = """#version 300 es
precision mediump float;
precision mediump sampler2DArray;
uniform sampler2DArray uTexArray;
uniform sampler2D uCover;
uniform sampler2D uSdf;
uniform sampler2D uCoverCache;
in vec2 vUv;
in vec4 vColor;
in float vLayer;
out vec4 fragColor;
void main() {
    if (vLayer > -0.5) {
        fragColor = texture(uTexArray, vec3(vUv, vLayer)) * vColor;
    } else if (vLayer > -2.5) {
        fragColor = texture(uCover, vUv) * vColor;
    } else if (vLayer > -3.5) {
        float d = texture(uSdf, vUv).a;
        float w = max(fwidth(d), 0.0001);
        fragColor = vec4(vColor.rgb, vColor.a * smoothstep(0.5 - w, 0.5 + w, d));
    } else {
        fragColor = texture(uCoverCache, vUv) * vColor;
    }
}
"""

        private val VERT_EXT = """#version 300 es
$ATTRS
uniform mat4 uProj;
uniform mat4 uTexMat;
out vec2 vUv;
out vec4 vColor;
void main() {
    vUv = (uTexMat * vec4(aUv, 0.0, 1.0)).xy;
    vColor = aColor;
    gl_Position = uProj * vec4(aPos, 0.0, 1.0);
}
"""

        /**
         * The external sampler needs the essl3 OES extension and a texture bound to
         * GL_TEXTURE_EXTERNAL_OES; the tint multiplies the sampled colour.
         */
        private val FRAG_EXT = """#version 300 es
#extension GL_OES_EGL_image_external_essl3 : require
precision mediump float;
uniform samplerExternalOES uTex;
in vec2 vUv;
in vec4 vColor;
out vec4 fragColor;
void main() {
    fragColor = texture(uTex, vUv) * vColor;
}
"""
    }
}
