// Stand-in for Android's javax.microedition.khronos.egl.EGLContext: these machines have no GPU, so
// getEGL() hands out an EGL10 whose display, config, context and window surface are plain handles,
// whose other calls succeed, and which counts the frames presented with eglSwapBuffers. It draws no
// pixels. Compiled with the tests only, ahead of android-all on the class path.
package javax.microedition.khronos.egl

import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger

abstract class EGLContext {
    companion object {
        /** Frames presented with eglSwapBuffers since the last reset. */
        @JvmField
        val framesPresented = AtomicInteger()

        /**
         * Here eglChooseConfig returns one config for any attribute list, whereas Android's
         * returns only configs that match it, possibly none.
         */
        private val egl = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, args ->
            when (method.name) {
                "eglGetDisplay" -> object : EGLDisplay() {}
                "eglChooseConfig" -> {
                    @Suppress("UNCHECKED_CAST")
                    (args[2] as Array<EGLConfig?>)[0] = object : EGLConfig() {}
                    (args[4] as IntArray)[0] = 1
                    true
                }
                "eglCreateContext" -> object : EGLContext() {}
                "eglCreateWindowSurface" -> object : EGLSurface() {}
                "eglSwapBuffers" -> framesPresented.incrementAndGet() > 0
                else -> true
            }
        } as EGL10

        @JvmStatic
        fun getEGL(): EGL = egl
    }
}
