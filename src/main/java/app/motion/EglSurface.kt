/*
 * Sets up an EGL display, a recordable RGB888 OpenGL ES 2.0 config, a context and a window surface
 * for one Android Surface, makes them current on the constructing thread and sets the viewport to
 * width by height. Setup runs in a fixed order: get display, initialize, choose config, create
 * context, create window surface, make current. From config choice onward, each failure calls
 * release and then throws IllegalStateException through error. Callers then draw with GLES, stamp
 * each frame with setPresentationTime and call swapBuffers. release tears the objects down and
 * resets the three handles to their EGL "no" values.
 */
package app.motion

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import android.view.Surface

/**
 * EGL surface 래퍼.
 * Surface 하나를 받아서 EGL context를 만든다.
 */
class EglSurface(surface: Surface, val width: Int, val height: Int) {
    
    var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
    var surface: EGLSurface = EGL14.EGL_NO_SURFACE
    
    init {
        // display 얻기
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            error("eglGetDisplay failed")
        }
        
        // egl 초기화
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1];
        // neither is read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            error("eglInitialize failed")
        }
        
        // config 선택
        val configAttribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,  // ES 2.0
            EGLExt.EGL_RECORDABLE_ANDROID, 1,  // 녹화용
            EGL14.EGL_NONE
        )
        // Only one config is requested; numConfigs reports how many matched, and zero means
        // nothing satisfied the attributes even when the call itself returns true.
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) {
            release()
            error("eglChooseConfig found no recordable ES2 config")
        }
        
        // context 만들기
        val contextAttribs = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,  // ES 2.0
            EGL14.EGL_NONE
        )
        // No share context is passed, so this context shares no GL objects with other contexts;
        // client version 2 matches the ES2 renderable bit requested above.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)
        if (context == EGL14.EGL_NO_CONTEXT) {
            release()
            error("eglCreateContext failed")
        }
        
        // 윈도우 surface 만들기
        val surfaceAttribs = intArrayOf(
            EGL14.EGL_NONE
        )
        // The window surface uses the same configs[0] as the context, so the two can be made
        // current together; this.surface is needed because the constructor parameter has the same
        // name.
        this.surface = EGL14.eglCreateWindowSurface(display, configs[0], surface, surfaceAttribs, 0)
        if (this.surface == EGL14.EGL_NO_SURFACE) {
            release()
            error("eglCreateWindowSurface failed")
        }
        
        // 현재 context로 만들기
        if (!makeCurrent()) {
            // The context must be current before glViewport below, because GL calls act on
            // whatever context is current on this thread.
            release()
            error("eglMakeCurrent failed")
        }
        
        // viewport 설정
        GLES20.glViewport(0, 0, width, height)
    }
    
    // 이 EGL context를 현재 thread에 활성화
    fun makeCurrent(): Boolean {
        // Binds the context to the calling thread, so later GL calls and swapBuffers must run on
        // that same thread.
        return EGL14.eglMakeCurrent(display, surface, surface, context)
    }
    
    // 리소스 해제
    fun release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first means the surface and context are not current when destroyed, so EGL
            // does not defer their destruction.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        }
        // With the handles reset, a second release call skips all EGL calls.
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        surface = EGL14.EGL_NO_SURFACE
    }
    
    // SwapBuffers: 현재 버퍼를 화면에 표시 (녹화 또는 디스플레이)
    fun swapBuffers(): Boolean {
        // Hands the frame drawn since the last swap to the Surface's consumer, together with any
        // presentation time set before this call.
        return EGL14.eglSwapBuffers(display, surface)
    }
    
    // presentationTime: 각 프레임의 올바른 타임스팸프 설정 (나노초 단위)
    fun setPresentationTime(presentationTime: Long) {
        // Must be called before swapBuffers for the frame it stamps; the boolean result of the EGL
        // call is dropped.
        EGLExt.eglPresentationTimeANDROID(display, surface, presentationTime)
    }
}
