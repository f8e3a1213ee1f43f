package com.galvevia.novelmovie.render

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.view.Surface
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurfaceRenderThreadTest {
    private val surface = Surface(SurfaceTexture(0))
    private val bitmaps = mapOf(
        "a.png" to Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888),
        "b.png" to Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888)
    )
    private val completions = AtomicInteger()

    private fun render(paths: List<String>) = SurfaceRenderThread(surface, paths, bitmaps) {
        completions.incrementAndGet()
    }

    @Test
    fun presentsOneFramePerPathThenCompletesOnce() {
        for ((paths, frames) in listOf(listOf("a.png", "b.png", "a.png") to 3, emptyList<String>() to 0)) {
            EGLContext.framesPresented.set(0)
            completions.set(0)
            val thread = render(paths)
            thread.start()
            thread.join(10_000)

            assertEquals(frames, EGLContext.framesPresented.get())
            assertEquals(1, completions.get())
        }
    }

    @Test
    fun shutdownAndJoinStopsEarlyAfterCompletion() {
        val paths = List(1_000_000) { if (it % 2 == 0) "a.png" else "b.png" }
        val thread = render(paths)
        thread.start()
        thread.shutdownAndJoin()

        assertEquals(1, completions.get())
        assertTrue(EGLContext.framesPresented.get() < paths.size)
    }

    @Test
    fun setViewportRunsOnTheCallingThread() {
        render(emptyList()).setViewport(320, 240)
    }
}
