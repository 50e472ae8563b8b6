/*
 * Drives GGEGLSurfaceView with real touch and key events and checks what reaches the engine
 * through the call log kept by ShadowGGEGameLib. The cases are the touch mapping, multi-touch on
 * and off, when the back key is passed on, long press, recovery from a lost EGL context, and an
 * exit requested before any surface exists.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class GGEGLSurfaceViewTest extends GameTestBase {
    /**
     * Clears the log first, so only calls caused by this event are kept.
     */
    private List<String> touch(MotionEvent event) {
        ShadowGGEGameLib.clearCalls();
        view.onTouchEvent(event);
        idle();
        // The GL thread may still be reporting the surface.
        return ShadowGGEGameLib.getCalls().stream().filter(call -> call.startsWith("handleTouchEvent"))
                .collect(Collectors.toList());
    }

    private static MotionEvent twoPointers(int action) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids are 5 and 6, at (10,20) and (20,40).
            properties[i].id = i + 5;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * (i + 1);
            coords[i].y = 20 * (i + 1);
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchReachesEngineWithTypePositionCountAndId() {
        // Fields are x y type pointerCount touchCount pointerId: down 1, move 2, up 3, and cancel
        // -1 with coordinates 0,0.
        assertEquals(Arrays.asList("handleTouchEvent 10.0 20.0 1 1 1 0"),
                touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertEquals(Arrays.asList("handleTouchEvent 15.0 25.0 2 1 1 0"),
                touch(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15, 25, 0)));
        assertEquals(Arrays.asList("handleTouchEvent 16.0 26.0 3 1 1 0"),
                touch(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 16, 26, 0)));
        assertEquals(Arrays.asList("handleTouchEvent 0.0 0.0 -1 1 1 0"),
                touch(MotionEvent.obtain(0, 30, MotionEvent.ACTION_CANCEL, 16, 26, 0)));
    }

    @Test
    public void secondPointerIsReportedOnlyInMultiTouchMode() {
        // Pointer index 1 in the action bits makes the second pointer (id 6 at 20,40) the one
        // reported.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertEquals(Arrays.asList("handleTouchEvent 20.0 40.0 1 2 2 6"), touch(twoPointers(secondDown)));
        assertEquals(Arrays.asList("handleTouchEvent 20.0 40.0 3 2 2 6"), touch(twoPointers(secondUp)));

        // With multi-touch off, a second finger's down is dropped and a move reports only pointer
        // id 5 with counts of 1.
        thread.androidSetMultiTouch(false);
        assertEquals(Arrays.asList(), touch(twoPointers(secondDown)));
        assertEquals(Arrays.asList("handleTouchEvent 10.0 20.0 2 1 1 5"),
                touch(twoPointers(MotionEvent.ACTION_MOVE)));
    }

    private boolean backReachesEngine() {
        ShadowGGEGameLib.clearCalls();
        // onKeyUp returns true in every case, even when the key is not passed to the engine.
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        return ShadowGGEGameLib.getCalls().contains("onBackBtnClick");
    }

    @Test
    public void backReachesEngineUnlessBlockedOrScreenKeptOn() {
        assertTrue(backReachesEngine());
        thread.androidBlockBackButton(true);
        assertFalse(backReachesEngine());
        thread.androidBlockBackButton(false);
        assertTrue(backReachesEngine());
        // Keeping the screen on also stops the back key from reaching the engine.
        thread.androidKeepScreenOn(true);
        assertFalse(backReachesEngine());
    }

    @Test
    public void longPressReachesEngine() {
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        ShadowGGEGameLib.clearCalls();
        // Two seconds is well past the system long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowGGEGameLib.getCalls().contains("onLongPress"));
    }

    @Test
    public void lostContextIsReplacedOnTheSameSurface() throws Exception {
        ShadowGGEGameLib.clearCalls();
        // The fake EGL loses its context, and the engine must see surfaceCreated and sizeChanged
        // again on the same surface.
        ReflectionHelpers.setField(EGLContext.getEGL(), "mLoseContext", true);
        assertTrue(ShadowGGEGameLib.awaitCall("surfaceCreated"));
        assertTrue(ShadowGGEGameLib.awaitCall("sizeChanged"));
    }

    @Test
    public void exitBeforeTheFirstSurfaceEndsTheThreadWithoutTheGameLoop() throws Exception {
        // Ends the first game so the log holds only calls from the second activity's thread.
        endGame();
        ShadowGGEGameLib.clearCalls();
        GameActivity second = Robolectric.buildActivity(GameActivity.class).setup().get();
        GGEGLSurfaceView.GLThread waiting = ReflectionHelpers.getField(second, "mGLThread");
        // requestExitAndWait blocks, so it runs on an executor with a 5 second limit and a hang
        // fails the test.
        Executors.newSingleThreadExecutor().submit(waiting::requestExitAndWait).get(5, TimeUnit.SECONDS);
        assertFalse(waiting.isAlive());
        // Only shutdown reaches the engine; the game loop in run never starts.
        assertEquals(Arrays.asList("shutdown"), ShadowGGEGameLib.getCalls());
    }
}
