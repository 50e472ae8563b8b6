/*
 * Tests GameActivity and its GL thread on the game GameTestBase has already started. Engine calls
 * are read back from ShadowGGEGameLib's call log. The services the engine asks for through the GL
 * thread (window flag, locale, alerts, vibration, URLs, asset files, music, downloader) are
 * checked through Robolectric shadows. Calls that block until the user answers run on an executor
 * thread, while the test thread idles the main looper so the dialog can appear and be closed.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GameActivityTest extends GameTestBase {
    @Test
    public void startReachesEngineWithDisplaySizeAndDestroyEndsIt() throws Exception {
        assertTrue(ShadowGGEGameLib.awaitCall("sizeChanged"));
        System.out.println("Engine received: " + ShadowGGEGameLib.getCalls());
        assertTrue(ShadowGGEGameLib.getCalls().contains("surfaceCreated"));
        // The size change must carry the activity's display size, not the 100x100 that
        // GameTestBase passes to surfaceChanged.
        assertTrue(ShadowGGEGameLib.getCalls().contains(
                "sizeChanged " + activity.getDisplayWidth() + " " + activity.getDisplayHeight()));
        // endGame is also the @After step; running it here pauses, stops and destroys now, and its
        // isDestroyed check makes the later @After return at once.
        endGame();
        System.out.println("Engine received: " + ShadowGGEGameLib.getCalls());
        assertTrue(ShadowGGEGameLib.getCalls().contains("shutdown"));
        // Destroy must end the GL thread too, freeing the static semaphore for the next test's
        // thread.
        assertFalse(thread.isAlive());
    }

    @Test
    public void pauseAndResumeReachEngineOnceEachButNoPauseWhileImageViewerShown() {
        // Drops the start-up calls so the counts below see only this test's pause and resume.
        ShadowGGEGameLib.clearCalls();
        controller.pause();
        view.onWindowFocusChanged(false);
        controller.resume();
        view.onWindowFocusChanged(true);
        // Pause plus focus loss must yield exactly one onPause, and resume plus focus gain exactly
        // one onResume.
        assertEquals(1, Collections.frequency(ShadowGGEGameLib.getCalls(), "onPause"));
        assertEquals(1, Collections.frequency(ShadowGGEGameLib.getCalls(), "onResume"));

        // With the image viewer marked as shown, another pause adds no onPause and the count stays
        // at 1.
        activity.setImageViewerShow(true);
        controller.pause();
        assertEquals(1, Collections.frequency(ShadowGGEGameLib.getCalls(), "onPause"));
    }

    @Test
    public void unlockResumesGameOnlyWhenVisible() {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        controller.pause();
        ShadowGGEGameLib.clearCalls();
        // The game is paused, so an unlock broadcast must not resume it.
        new ScreenStateReceiver().onReceive(activity, new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(ShadowGGEGameLib.getCalls().contains("onResume"));

        // While the keyguard is locked, resuming the activity does not resume the engine either.
        shadowOf(keyguard).setKeyguardLocked(true);
        controller.resume();
        assertFalse(ShadowGGEGameLib.getCalls().contains("onResume"));

        // The activity must have registered a ScreenStateReceiver on the application, so that the
        // unlock broadcast reaches it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ScreenStateReceiver));
        // A device hands the registering activity to onReceive.
        shadowOf(keyguard).setKeyguardLocked(false);
        new ScreenStateReceiver().onReceive(activity, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(ShadowGGEGameLib.getCalls().contains("onResume"));
    }

    @Test
    public void unlockResumesImageViewerOnlyWhenUnlocked() {
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // The game is paused and locked before ImageViewer starts, so the viewer is the activity
        // handed to the receiver; while locked it resumes nothing, once unlocked it resumes the
        // engine.
        controller.pause();
        shadowOf(keyguard).setKeyguardLocked(true);
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class,
                new Intent().putExtra("imageName", "BlamRes/watermark.png")).setup().get();
        ShadowGGEGameLib.clearCalls();
        new ScreenStateReceiver().onReceive(viewer, new Intent(Intent.ACTION_USER_PRESENT));
        assertFalse(ShadowGGEGameLib.getCalls().contains("onResume"));

        shadowOf(keyguard).setKeyguardLocked(false);
        new ScreenStateReceiver().onReceive(viewer, new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(ShadowGGEGameLib.getCalls().contains("onResume"));
    }

    @Test
    public void keepScreenOnSetsAndClearsFlagAndAppHaltFinishes() {
        // Each call is followed by idle so any work it posted to the main looper runs before the
        // window is read.
        thread.androidKeepScreenOn(true);
        idle();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        thread.androidKeepScreenOn(false);
        idle();
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        thread.androidAppHalt();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicRequestedWhileHiddenPlaysFromAssetsOnResume() {
        // Every data source gets a 1000 ms duration and no preparation delay, so preparing a
        // MediaPlayer succeeds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller.pause();
        thread.androidCreateMediaPlayer().play(0, "BlamRes/watermark.png", true);
        // Requested while paused, so no player exists yet; resume must then create a playing,
        // looping one from the asset.
        assertNull(ReflectionHelpers.getField(GGEMediaPlayer.getInstance(), "mFirstPlayer"));

        controller.resume();
        MediaPlayer player = ReflectionHelpers.getField(GGEMediaPlayer.getInstance(), "mFirstPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Releases the singleton's player so it does not carry over into later tests.
        GGEMediaPlayer.getInstance().release(0);
    }

    @Test
    public void playBuildWithoutExpansionFileStartsDownloaderWhoseLicenceIsRefused() {
        // With no expansion file on the storage GameTestBase adds, the first service started must
        // be the downloader.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(GoogleDownloaderService.class.getName(), started.getComponent().getClassName());
        ServiceController<GoogleDownloaderService> service =
                Robolectric.buildService(GoogleDownloaderService.class, started).create().startCommand(0, 1);
        assertEquals(DownloaderService.STATUS_FAILED_UNLICENSED, service.get().getStatus());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The alarm receiver must start the downloader again.
        new GoogleAlarmReceiver().onReceive(activity, new Intent());
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GoogleDownloaderService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void openAndroidFileReadsApkAssetsWithoutExpansionFile() {
        // Without an expansion file the asset comes from the APK: a descriptor at a positive
        // offset whose length equals the source file's size; a missing name gives null.
        GGEGLSurfaceView.GLThread.GGEAndroidFile file = thread.openAndroidFile("BlamRes/watermark.png");
        assertNotNull(file.fd);
        assertTrue(file.nStartOffset > 0);
        assertEquals(new File("src/main/assets/BlamRes/watermark.png").length(), file.nLength);
        assertNull(thread.openAndroidFile("missing.png"));
    }

    @Test
    public void deviceFacts() {
        Locale before = Locale.getDefault();
        try {
            // German gives index 3 and Korean 0; the default locale is restored in finally so
            // later tests keep theirs.
            Locale.setDefault(Locale.GERMAN);
            assertEquals(3, thread.androidGetLocaleIndex());
            Locale.setDefault(Locale.KOREAN);
            assertEquals(0, thread.androidGetLocaleIndex());
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(Build.VERSION.RELEASE, thread.androidGetOSString(0));
        assertEquals(Build.MODEL, thread.androidGetOSString(1));
        // Index 3 gives an empty string.
        assertEquals("", thread.androidGetOSString(3));
        assertEquals(activity.getDisplayWidth(), thread.androidGetWindowWidth());
        assertEquals(activity.getDisplayHeight(), thread.androidGetWindowHeight());
        assertEquals(Integer.valueOf(0), thread.androidGetScreenRotation());
        assertEquals(activity.getFilesDir().getAbsolutePath(), thread.androidGetFilesDir());
    }

    @Test
    public void launchUrlOpensIt() {
        thread.androidLaunchURL("https://example.org/game");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.org/game"), intent.getData());
    }

    @Test
    public void alertBoxBlocksUntilAButtonAndShowsOneWithoutSecondText() throws Exception {
        // The answer is the button as text, positive "0" and negative "1"; an empty second text
        // hides the negative button.
        assertEquals("0", answerAlert("Yes", "No", AlertDialog.BUTTON_POSITIVE));
        assertEquals("1", answerAlert("Yes", "No", AlertDialog.BUTTON_NEGATIVE));
        assertEquals("0", answerAlert("Ok", "", AlertDialog.BUTTON_POSITIVE));
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // Back dismisses the dialog without a button; the game goes on with no answer.
        assertEquals("", answerAlert("Yes", "No", 0));

        // androidShowMessageBox returns nothing, so only its blocking is checked: it stays
        // unfinished until the neutral button or Back closes it, then returns within 5 s.
        ExecutorService engine = Executors.newSingleThreadExecutor();
        for (int button : new int[] {AlertDialog.BUTTON_NEUTRAL, 0}) {
            Future<?> shown = engine.submit(() -> thread.androidShowMessageBox("Note", "Saved"));
            AlertDialog dialog = awaitDialog();
            assertFalse(shown.isDone());
            close(dialog, button);
            shown.get(5, TimeUnit.SECONDS);
        }
        engine.shutdown();
    }

    private void close(AlertDialog dialog, int button) {
        // A button of 0 means pressing Back instead of a click; idle then runs the dialog's
        // handlers.
        if (button == 0) dialog.onBackPressed();
        else dialog.getButton(button).performClick();
        idle();
    }

    private String answerAlert(String first, String second, int button) throws Exception {
        ExecutorService engine = Executors.newSingleThreadExecutor();
        // The call blocks until answered, so it runs on its own thread while this one drives the
        // dialog; the cast picks the Callable overload so the Future carries the String.
        Future<String> result = engine.submit((Callable<String>) () -> thread.androidShowAlertBox("Title", "Body", first, second));
        AlertDialog dialog = awaitDialog();
        assertFalse(result.isDone());
        close(dialog, button);
        engine.shutdown();
        return result.get(5, TimeUnit.SECONDS);
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        // Resets first so an earlier dialog is not taken for the new one, then polls up to 500
        // times, idling the main looper so the posted dialog can be shown.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void vibrateFor300Ms() {
        thread.androidVibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // androidVibrate takes no duration; the vibrator must have run for 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
