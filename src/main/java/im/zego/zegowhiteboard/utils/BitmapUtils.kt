/*
 * Queries device limits for bitmap drawing. One method reads a hardware canvas bitmap size cap by
 * reflection, and the other reads the GL maximum texture size through a temporary offscreen EGL
 * context.
 */
package im.zego.zegowhiteboard.utils

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES10

class BitmapUtils {
    /**
     * Reads the private MAX_BITMAP_SIZE field of android.view.DisplayListCanvas. On any exception,
     * such as the class or field being absent, it returns the 100M default.
     */
    private fun getMaxBitmapSize(): Int {
        var maxBitmapSize = 100 * 1024 * 1024 // 100M
        try {
            val clz: Class<*> = Class.forName("android.view.DisplayListCanvas")
            val field = clz.getDeclaredField("MAX_BITMAP_SIZE")
            if (field != null) {
                field.isAccessible = true
                maxBitmapSize = field.getInt(clz)
            }
        } catch (e: Exception) {
        }
        return maxBitmapSize
    }


    /**
     * Returns 0 when no matching EGL config exists. Otherwise it builds a 64x64 pbuffer and an ES
     * 2 context, because glGetIntegerv needs a current context.
     */
    private fun getGlMaxTextureSize(): Int {
        var maxSize = 0
        // Display 0 is EGL_DEFAULT_DISPLAY.
        val dpy: EGLDisplay = EGL14.eglGetDisplay(0)
        val vers = IntArray(2)
        EGL14.eglInitialize(dpy, vers, 0, vers, 1)
        val configAttr = intArrayOf(
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        EGL14.eglChooseConfig(dpy, configAttr, 0, configs, 0, 1, numConfigs, 0)
        if (numConfigs[0] > 0) {
            val config: EGLConfig? = configs[0]
            val surfAttr = intArrayOf(
                    EGL14.EGL_WIDTH, 64,
                    EGL14.EGL_HEIGHT, 64,
                    EGL14.EGL_NONE
            )
            val surf: EGLSurface = EGL14.eglCreatePbufferSurface(dpy, config, surfAttr, 0)
            val ctxAttrib = intArrayOf(
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            )
            val ctx: EGLContext = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, ctxAttrib, 0)
            EGL14.eglMakeCurrent(dpy, surf, surf, ctx)
            val outTexSize = IntArray(1)
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, outTexSize, 0)
            maxSize = outTexSize[0]
            // Unbinds the context before destroying the surface and context, then terminates the
            // display below in every case.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(dpy, surf)
            EGL14.eglDestroyContext(dpy, ctx)
        }
        EGL14.eglTerminate(dpy)
        return maxSize
    }

}
