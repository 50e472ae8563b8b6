/*
 * Runs the game as an Amazon build: usingExtensionFiles is set to false in the shadow package info
 * in beforeStart, before the activity reads it. The tests check the GameCircle path. No downloader
 * service starts. Achievements and the overlay go through WhisperSyncWrapper. A toast appears when
 * GameCircle is not ready. The not-ready callback clears the cloud-data flag and notifies
 * listeners. Tell-a-Friend links to the Amazon store.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.html5.overlay.PopUpPrefs;
import com.bigfishgames.bfglib.NSNotificationCenter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game as an Amazon build: GameCircle instead of the expansion file.
 */
public class AmazonBuildTest extends GameTestBase {
    @Override
    protected void beforeStart() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // With this false, isUsingExtensionFiles sends onCreate down the WhisperSync branch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName)
                .applicationInfo.metaData.putBoolean("usingExtensionFiles", false);
        // The wrapper is a static that initialises once; each test starts a fresh game.
        ReflectionHelpers.setField(WhisperSyncWrapper.getInstance(), "mActivity", null);
        // Both fields must be cleared, so that init runs again against this test's activity.
        ReflectionHelpers.setField(WhisperSyncWrapper.getInstance(), "mAmazonGamesClient", null);
    }

    @Test
    public void gameCircleReadyTakesAchievementsAndShowsOverlay() {
        // An Amazon build never takes the branch that starts GoogleDownloaderService.
        assertNull(shadowOf(activity).getNextStartedService());
        assertFalse(PopUpPrefs.INSTANCE.isEnabled());
        assertTrue(NSNotificationCenter.defaultCenter().getPosted().contains("whispersyncInitComplete"));

        thread.androidAchievementEarned("first_win");
        // The achievement key is the prefix, an underscore and the engine's id; for prefix "p"
        // that is "p_first_win", at full progress of 100.
        assertEquals(Float.valueOf(100f), AchievementsClient.getProgress(activity.getAmazonAchievementPrefix() + "_first_win"));
        int overlays = AchievementsClient.getOverlaysShown();
        thread.androidShowAchievementsOverlay();
        assertEquals(overlays + 1, AchievementsClient.getOverlaysShown());
    }

    @Test
    public void overlayBeforeGameCircleIsReadyShowsToast() {
        // A fresh wrapper rather than the singleton, whose client is already ready, so the overlay
        // request finds no client yet.
        WhisperSyncWrapper wrapper = new WhisperSyncWrapper();
        wrapper.init(activity);
        wrapper.showAchievementsOverlay();
        idle();
        assertEquals("GameCircle Client is not available. Achievements will not displayed.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceNotReadyLeavesNoCloudDataAndTellsListeners() {
        // Preset to true so the next assertion, whose default is also true, can only pass if the
        // callback wrote false.
        activity.setKeyValue(WhisperSyncWrapper.INCOMING_CLOUD_DATA, true);
        WhisperSyncWrapper.getInstance().onServiceNotReady(AmazonGamesStatus.CANNOT_INITIALIZE);
        idle();
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0)
                .getBoolean(WhisperSyncWrapper.INCOMING_CLOUD_DATA, true));
        assertTrue(NSNotificationCenter.defaultCenter().getPosted().contains("whispersyncDataLoaded"));
    }

    @Test
    public void tellAFriendLinksToAmazon() {
        thread.bfgTaF();
        idle();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String app = activity.getString(R.string.app_name_full);
        // The platform word is "Kindle" here, where a Play build uses "Android".
        assertEquals(activity.getString(R.string.check_out_game, app, "Kindle"), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
                .endsWith("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getGameTitle()));
    }
}
