/*
 * Draws images, one per frame, as a quad that fills the viewport, using OpenGL ES 2.0. setup links
 * one program, points both attributes at the shared quad and uploads each bitmap to a texture
 * under its ID. setFrameIndex maps a frame index through sourcePaths to one of those textures, and
 * draw clears the viewport and draws it. Every call uses GL, so all of them belong on the thread
 * whose context was current for setup.
 */
package com.galvevia.novelmovie.render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 画像をテクスチャにして、ビューポート全体に1枚ずつ描く
 */
class TextureRenderer(
    // 素材となる画像のパス（フレーム順）
    private val sourcePaths: List<String>,
    // IDとビットマップの対応表
    private val bitmaps: Map<String, Bitmap>
) {
    private var program = 0
    /**
     * Maps each bitmap ID to its texture name; setup fills it and release empties it.
     */
    private val textures = mutableMapOf<String, Int>()
    /**
     * The texture that draw binds; it stays 0, meaning no texture, until setFrameIndex picks one.
     */
    private var currentTexture = 0

    // A strip of two triangles over the whole viewport: x, y, then s, t with t flipped, as a
    // bitmap's first row is its top.
    private val quad: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder())
        .asFloatBuffer().put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))

    /**
     * Needs the GL context current: builds the program and uploads every bitmap as a texture.
     */
    fun setup() {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        // One program and one quad serve every frame, so they are bound once here.
        GLES20.glUseProgram(program)
        // Offsets count floats inside each four-float vertex: x and y start at 0, and s and t
        // start at 2.
        bindAttribute("aPosition", 0)
        bindAttribute("aTexCoord", 2)

        // ids[i] goes to the i-th entry in the iteration order of bitmaps.
        val ids = IntArray(bitmaps.size)
        GLES20.glGenTextures(ids.size, ids, 0)
        for ((i, entry) in bitmaps.entries.withIndex()) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[i])
            // Without mipmaps, and at any size, a texture is complete only with these.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
            // Fills level 0 of the texture just bound, with format and type taken from the bitmap.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, entry.value, 0)
            textures[entry.key] = ids[i]
        }
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Selects the bitmap held under the ID sourcePaths[index]; an ID with no bitmap draws none.
     */
    fun setFrameIndex(index: Int) {
        // For sourcePaths [a, b, a], index 2 looks up a and reuses its texture; an index outside
        // sourcePaths throws.
        currentTexture = textures[sourcePaths[index]] ?: 0
    }

    fun draw() {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // uTexture is never set, so it keeps its default of unit 0, and unit 0 is the default
        // active unit that this binds on.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, currentTexture)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun bindAttribute(name: String, offset: Int) {
        val location = GLES20.glGetAttribLocation(program, name)
        // The pointer starts at the buffer's current position, and the 16-byte stride steps to the
        // next vertex. quad stays a field because glDrawArrays reads this client memory on every
        // draw.
        quad.position(offset)
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 4 * 4, quad)
        GLES20.glEnableVertexAttribArray(location)
    }

    fun release() {
        GLES20.glDeleteTextures(textures.size, textures.values.toIntArray(), 0)
        textures.clear()
        GLES20.glDeleteProgram(program)
        program = 0
    }

    companion object {
        /**
         * Positions are already in clip space, so they pass through unchanged; texture coordinates
         * go on to the fragment shader.
         */
        private const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = aTexCoord;
            }
        """
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
    }
}
