package com.pelvotia.gamelib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native GGE engine, which is not in this repo: a Robolectric shadow of
 * GGEGameLib's natives. Its run is a game loop that renders nothing; every other call is
 * recorded with its arguments, where the start command and the tests read it.
 */
@Implements(GGEGameLib.class)
public class ShadowGGEGameLib {
    private static final List<String> sCalls = new ArrayList<String>();
    private static volatile boolean sShutdown;

    private static synchronized void record(String call) {
        sCalls.add(call);
        ShadowGGEGameLib.class.notifyAll();
    }

    public static synchronized List<String> getCalls() {
        return new ArrayList<String>(sCalls);
    }

    /**
     * Waits up to five seconds for a call that starts with the given text; false if none came.
     */
    public static synchronized boolean awaitCall(String call) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (int seen = 0; System.currentTimeMillis() < end; ) {
            for (; seen < sCalls.size(); seen++) {
                if (sCalls.get(seen).startsWith(call)) return true;
            }
            ShadowGGEGameLib.class.wait(100);
        }
        return false;
    }

    public static synchronized void clearCalls() {
        sCalls.clear();
    }

    @Implementation
    protected static void run(GGEGLSurfaceView.GLThread callback) throws InterruptedException {
        record("run");
        sShutdown = false;
        // One frame every 10 ms; processEvents blocks while the game is paused or has no surface.
        while (!sShutdown) {
            callback.processEvents();
            callback.flipGlBuffers();
            Thread.sleep(10);
        }
    }

    @Implementation
    protected static void shutdown(GGEGLSurfaceView.GLThread callback) {
        sShutdown = true;
        record("shutdown");
    }

    @Implementation
    protected static void surfaceCreated(GGEGLSurfaceView.GLThread callback) {
        record("surfaceCreated");
    }

    @Implementation
    protected static void sizeChanged(GGEGLSurfaceView.GLThread callback, int width, int height) {
        record("sizeChanged " + width + " " + height);
    }

    @Implementation
    protected static void onPause(GGEGLSurfaceView.GLThread callback) {
        record("onPause");
    }

    @Implementation
    protected static void onResume(GGEGLSurfaceView.GLThread callback) {
        record("onResume");
    }

    @Implementation
    protected static void onVideoEnd(GGEGLSurfaceView.GLThread callback) {
        record("onVideoEnd");
    }

    @Implementation
    protected static void onLongPress(GGEGLSurfaceView.GLThread callback) {
        record("onLongPress");
    }

    @Implementation
    protected static void onBackBtnClick(GGEGLSurfaceView.GLThread callback) {
        record("onBackBtnClick");
    }

    @Implementation
    protected static void handleTouchEvent(GGEGLSurfaceView.GLThread callback, float x, float y, int type,
            int pointerCount, int touchCount, int pointerId) {
        record("handleTouchEvent " + x + " " + y + " " + type + " " + pointerCount + " " + touchCount + " " + pointerId);
    }

    @Implementation
    protected static void onBuyFailed(GGEGLSurfaceView.GLThread callback) {
        record("onBuyFailed");
    }
}
