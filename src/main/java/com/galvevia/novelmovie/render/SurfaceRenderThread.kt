/*
 * Runs a dedicated thread that sets up an EGL display, an OpenGL ES 2.0 context and a window
 * surface on the given output Surface. It draws one frame per source path through TextureRenderer,
 * then tears everything down and calls onComplete. Inside run(), initEgl must succeed and make the
 * context current before renderer.setup, and drawNextFrame then loops until the paths run out or
 * another thread sets finished. setViewport and shutdownAndJoin let other threads steer the loop;
 * they only write volatile fields, which the render loop reads before each frame.
 */
package com.galvevia.novelmovie.render

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.GLES20
import android.util.Log
import android.view.Surface
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

/**
 * コンテキストをつくって、描画ループして、コンテキストを破棄する
 */
class SurfaceRenderThread(
    // レンダー先となるサーフェス
    private val outputSurface: Surface,
    // 素材となる画像のパス
    private var sourcePaths: List<String>,
    // IDとビットマップの対応表
    bitmaps: Map<String, Bitmap>,
    // レンダーが完了したときの処理
    private val onComplete: () -> Unit
) : Thread() {
    /**
     * The renderer is built on the constructing thread, but its GL work waits for setup() in run,
     * once a context is current.
     */
    private val renderer: TextureRenderer = TextureRenderer(sourcePaths, bitmaps)

    private var eglDisplay: EGLDisplay? = null
    private var eglConfig: EGLConfig? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null

    /**
     * Position in sourcePaths of the next frame; it is read and advanced on the render thread.
     */
    private var index = 0
    /**
     * Set by the render thread when frames run out or init fails, and by shutdownAndJoin from
     * another thread; volatile so the loop in run sees the outside write.
     */
    @Volatile
    private var finished = false

    // The size given to setViewport, applied on this thread before each frame.
    @Volatile
    private var viewportSize: Pair<Int, Int>? = null

    /**
     * 1フレーム書く
     */
    private fun drawNextFrame() {
        // With three paths, frames 0, 1 and 2 are drawn, and the fourth call sees index 3 and ends
        // the loop without a swap; an empty list ends it on the first call.
        if (index >= sourcePaths.size) {
            finished = true
            return
        }
        renderer.setFrameIndex(index)
        // Applied every frame so a size set mid-run takes effect on the next frame; until set, GL
        // keeps the viewport it took from the surface when the context was first made current.
        viewportSize?.let { (width, height) -> GLES20.glViewport(0, 0, width, height) } // NDCからウィンドウ座標への変換
        renderer.draw()

        index++

        val egl = EGLContext.getEGL() as EGL10
        // Presents the finished frame to outputSurface.
        egl.eglSwapBuffers(eglDisplay, eglSurface)
    }

    /**
     * EGL回りの解放処理
     */
    private fun releaseEgl() {
        val egl = EGLContext.getEGL() as EGL10
        if (eglSurface != null) {
            // Unbinds the context from this thread before its surface and context are destroyed.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT)
            egl.eglDestroySurface(eglDisplay, eglSurface)
            eglSurface = null
        }
        if (eglContext != null) {
            egl.eglDestroyContext(eglDisplay, eglContext)
            eglContext = null
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay)
            eglDisplay = null
        }
        renderer.release()
    }

    /**
     * EGLの初期化をする
     */
    private fun initEgl(): Boolean {
        val egl = EGLContext.getEGL() as EGL10

        // ディスプレイの生成
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            Log.w("OpenGL", "ディスプレイコネクション作成失敗")
            return false
        }

        // ディスプレイの初期化
        val versionInternal = IntArray(2)
        if (!egl.eglInitialize(eglDisplay, versionInternal)) {
            Log.w("OpenGL", "ディスプレイコネクション初期化失敗")
            return false
        }

        // コンフィグの設定
        val configAttribs = intArrayOf(
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        // Only the first config matching 8-bit alpha, 16-bit depth and ES 2.0 rendering is
        // requested.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, numConfigs)) {
            Log.w("OpenGL", "コンフィグ設定失敗")
            return false
        }
        eglConfig = configs[0]!!

        // EGLコンテキストの作成
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
        )
        // Client version 2 matches the ES 2.0 renderable bit asked for in the config, which the
        // GLES20 calls rely on.
        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs)
        if (eglContext == EGL10.EGL_NO_CONTEXT) {
            Log.w("OpenGL", "レンダリングコンテキスト作成失敗")
            return false
        }

        // サーフェス作成
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, outputSurface, null)
        if (eglSurface == EGL10.EGL_NO_SURFACE) {
            Log.w("OpenGL", "サーフェス作成失敗")
            return false
        }

        // Binds the context to this thread, so every later GL call must run on this same thread.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            Log.w("OpenGL", "レンダリングコンテキストとの結びつけ失敗")
            return false
        }
        return true
    }

    fun setViewport(width: Int, height: Int) {
        // GL calls apply to the context current on the calling thread, so the render thread
        // applies the size from its next frame on.
        viewportSize = width to height
    }

    override fun run() {
        super.run()

        // EGLの初期化
        if (!initEgl()) {
            Log.w("OpenGL", "OpenGL ES初期化失敗")
            // The draw loop is skipped, but releaseEgl still frees whatever was created and
            // onComplete still runs.
            finished = true
        } else {
            // 各コンテキスト紐づけ後に呼び出す
            renderer.setup()
        }

        while (!finished) {
            drawNextFrame()
        }

        releaseEgl()
        // Runs on the render thread after both a normal end and an early shutdown.
        onComplete()
    }

    /**
     * 終了待機
     */
    fun shutdownAndJoin() {
        // The frame in progress finishes first; join then blocks until EGL is released and
        // onComplete has returned, so a call from the render thread itself would wait forever.
        synchronized(this) {
            finished = true
        }
        try {
            join()
        } catch (e: InterruptedException) {
            Log.w("OpenGL", e.message, e)
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
    }
}
