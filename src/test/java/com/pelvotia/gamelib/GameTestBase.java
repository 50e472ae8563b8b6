package com.pelvotia.gamelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the game as the system does, with the surface delivered, and ends its GL thread after
 * each test: one static semaphore lets only one GL thread run at a time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<GameActivity> controller;
    protected GameActivity activity;
    protected GGEGLSurfaceView view;
    protected GGEGLSurfaceView.GLThread thread;

    /** Runs before the game starts, to change its settings. */
    protected void beforeStart() throws Exception {
    }

    @Before
    public void startGame() throws Exception {
        // A device with shared storage, where the expansion file lives.
        ShadowEnvironment.addExternalDir("storage");
        beforeStart();
        ShadowGGEGameLib.clearCalls();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        view = ReflectionHelpers.getField(activity, "mGLView");
        thread = ReflectionHelpers.getField(activity, "mGLThread");
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 100, 100);
        }
        assertTrue(ShadowGGEGameLib.awaitCall("run"));
    }

    @After
    public void endGame() {
        if (activity == null || activity.isDestroyed()) return;
        if (activity.isVisible()) controller.pause();
        controller.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
