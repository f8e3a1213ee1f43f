/*
 * The render thread is started and then joined, so the stub's frame count is read only after
 * rendering ends. The entitlements then go through a Parcel in a fixed order: write, rewind, read,
 * recycle.
 */
package com.galvevia.novelmovie

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Parcel
import android.view.Surface
import com.galvevia.novelmovie.render.SurfaceRenderThread
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.EntitlementInfos
import javax.microedition.khronos.egl.EGLContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The caller's part, run with `mvn -q test -Dtest=Example`: renders a few images to a Surface, then
 * passes entitlements through a Parcel.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val bitmaps = mapOf(
            "cover.png" to Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888),
            "page1.png" to Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        )
        // Paths are IDs into bitmaps, and cover.png repeats, so two bitmaps back three frames.
        val paths = listOf("cover.png", "page1.png", "cover.png")
        val thread = SurfaceRenderThread(Surface(SurfaceTexture(0)), paths, bitmaps) {
            println("render complete")
        }
        thread.start()
        thread.join()
        // framesPresented is a static counter in the EGL stub and is not reset here, so it also
        // counts frames from any earlier run in the same JVM.
        println("frames presented: ${EGLContext.framesPresented.get()} of ${paths.size} paths")

        val parcel = Parcel.obtain()
        EntitlementInfos(mapOf("pro" to EntitlementInfo(true), "trial" to EntitlementInfo(false)))
            .writeToParcel(parcel, 0)
        // Rewinds after the write; without this, createFromParcel would start reading past the
        // written data.
        parcel.setDataPosition(0)
        val entitlements = EntitlementInfos.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        // Only pro is active, so this prints [pro].
        println("active entitlements: ${entitlements.activeEntitlements.keys}")
    }
}
