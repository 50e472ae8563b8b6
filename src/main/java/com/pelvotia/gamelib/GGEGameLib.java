package com.pelvotia.gamelib;

/**
 * JNI bridge into the native GGE engine. Every call hands in the GLThread as the engine's callback
 * object; the engine calls back its public android* and bfg* methods.
 */
public class GGEGameLib {
    static {
        System.loadLibrary("gge");
    }

    /**
     * Runs the game loop on the GL thread and returns once the engine has shut down.
     */
    public static native void run(GGEGLSurfaceView.GLThread callback);

    public static native void shutdown(GGEGLSurfaceView.GLThread callback);

    public static native void surfaceCreated(GGEGLSurfaceView.GLThread callback);

    public static native void sizeChanged(GGEGLSurfaceView.GLThread callback, int width, int height);

    public static native void onPause(GGEGLSurfaceView.GLThread callback);

    public static native void onResume(GGEGLSurfaceView.GLThread callback);

    public static native void onVideoEnd(GGEGLSurfaceView.GLThread callback);

    public static native void onLongPress(GGEGLSurfaceView.GLThread callback);

    public static native void onBackBtnClick(GGEGLSurfaceView.GLThread callback);

    /**
     * Type is 1 = down, 2 = move, 3 = up, -1 = cancel.
     */
    public static native void handleTouchEvent(GGEGLSurfaceView.GLThread callback, float x, float y, int type,
            int pointerCount, int touchCount, int pointerId);

    public static native void onBuyFailed(GGEGLSurfaceView.GLThread callback);
}
