/*
 * Runs SurfaceRenderThread against the EGL stub, whose static framesPresented counter is shared by
 * every test and is reset where a test needs an exact count. completions counts calls to the
 * thread's completion callback. A Robolectric shadow of GLES20 records which thread calls
 * glViewport.
 */
package com.galvevia.novelmovie.render

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/** Records the thread of each glViewport call. */
@Implements(GLES20::class)
class ViewportShadow : ShadowGLES20() {
    companion object {
        /**
         * This list is static and never cleared, and the viewport test expects exactly one entry,
         * so no other glViewport call may happen while this shadow is installed.
         */
        val callers = mutableListOf<Thread>()

        @Implementation
        @JvmStatic
        fun glViewport(x: Int, y: Int, width: Int, height: Int) {
            // Replaces the real glViewport, so no GL call is made; only the calling thread is
            // kept.
            callers += Thread.currentThread()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SurfaceRenderThreadTest {
    private val surface = Surface(SurfaceTexture(0))
    private val bitmaps = mapOf(
        "a.png" to Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
        "b.png" to Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888)
    )
    /**
     * Atomic because the callback runs on the render thread, while the test thread reads the count
     * after join.
     */
    private val completions = AtomicInteger()

    private fun render(paths: List<String>) = SurfaceRenderThread(surface, paths, bitmaps) {
        completions.incrementAndGet()
    }

    @Test
    fun presentsOneFramePerPathThenCompletesOnce() {
        // Three paths should present 3 frames. An empty list presents 0 frames but must still
        // complete exactly once.
        for ((paths, frames) in listOf(listOf("a.png", "b.png", "a.png") to 3, emptyList<String>() to 0)) {
            EGLContext.framesPresented.set(0)
            completions.set(0)
            val thread = render(paths)
            thread.start()
            // The timeout lets a hung thread fail the assertions instead of hanging the test.
            thread.join(10_000)

            assertEquals(frames, EGLContext.framesPresented.get())
            assertEquals(1, completions.get())
        }
    }

    @Test
    fun shutdownAndJoinStopsEarlyAfterCompletion() {
        // A million alternating paths keep rendering busy when shutdownAndJoin is called, so the
        // frame count is expected to fall short of paths.size.
        val paths = List(1_000_000) { if (it % 2 == 0) "a.png" else "b.png" }
        val thread = render(paths)
        thread.start()
        thread.shutdownAndJoin()

        // Completion is still reported exactly once when rendering stops early.
        assertEquals(1, completions.get())
        assertTrue(EGLContext.framesPresented.get() < paths.size)
    }

    @Test
    @Config(shadows = [ViewportShadow::class])
    fun setViewportTakesEffectOnTheRenderThread() {
        val thread = render(listOf("a.png"))
        // Called from the test thread before start; the shadow shows the GL call itself happens on
        // the render thread.
        thread.setViewport(320, 240)
        thread.start()
        thread.join(10_000)

        // Comparing to a one-element list also checks that glViewport ran exactly once.
        assertEquals(listOf<Thread>(thread), ViewportShadow.callers)
    }
}
