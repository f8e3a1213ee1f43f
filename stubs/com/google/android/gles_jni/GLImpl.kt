// Stand-in for Android's com.google.android.gles_jni.GLImpl, whose class init needs the GPU's native
// library: EGL10's constants build one through EGLContextImpl. It does nothing.
package com.google.android.gles_jni

class GLImpl
