/*
 * Checks that engine requests made on the GL thread reach the Big Fish SDK fakes. The cases are a
 * purchase that starts but is not paid, ads turned on and off, an analytics event with its
 * argument, more games behind WatermarkActivity, the SDK screens, a rating delayed by one second,
 * and the splash.
 */
package com.pelvotia.gamelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.bfgGameReporting;
import com.bigfishgames.bfglib.bfgManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class BFGWrapperTest extends GameTestBase {
    @Test
    public void unpaidPurchaseTellsEngineItFailedAndGameIsNotFull() {
        // startPurchase reports true, yet without payment the engine must still get onBuyFailed.
        assertTrue(thread.bfgBeginPurchase());
        idle();
        assertTrue(ShadowGGEGameLib.getCalls().contains("onBuyFailed"));
        assertFalse(thread.bfgIsPurchase());
        assertFalse(thread.androidIsFullBuild());
    }

    @Test
    public void adsAreShownAndHidden() {
        thread.bfgShowAds();
        idle();
        assertTrue(bfgManager.areAdsShown());
        thread.bfgHideAds();
        idle();
        assertFalse(bfgManager.areAdsShown());
    }

    @Test
    public void analyticsEventReachesSdkWithItsArgument() {
        thread.bfgLogMiniGameSkipped("puzzle3");
        assertTrue(bfgGameReporting.getEvents().contains("miniGameSkipped puzzle3"));
    }

    @Test
    public void moreGamesShowsWatermarkAndClosesOnReturn() {
        thread.bfgMoreGames();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<WatermarkActivity> watermark =
                Robolectric.buildActivity(WatermarkActivity.class, intent).setup();
        RelativeLayout parent = watermark.get().findViewById(R.id.parentLayout);
        assertNotNull(((ImageView) parent.getChildAt(0)).getDrawable());
        assertTrue(bfgManager.getRequests().contains("moreGames"));
        assertFalse(watermark.get().isFinishing());

        // Returning from the more-games page (pause, then resume) finishes the watermark activity.
        watermark.pause().resume();
        assertTrue(watermark.get().isFinishing());
    }

    @Test
    public void screensRatingAfterOneSecondAndSplash() {
        thread.bfgPrivacy();
        thread.bfgTerms();
        thread.bfgSupport();
        thread.bfgSequel();
        thread.bfgShowInGameRating();
        idle();
        assertTrue(bfgManager.getRequests().containsAll(
                Arrays.asList("privacy", "terms", "support", "sequel")));
        // Counts earlier ratings first, so only the one requested here is measured.
        int ratings = Collections.frequency(bfgManager.getRequests(), "rating");
        // At 900 ms the rating is still pending; 100 ms more reaches one second and it arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(ratings, Collections.frequency(bfgManager.getRequests(), "rating"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ratings + 1, Collections.frequency(bfgManager.getRequests(), "rating"));

        thread.bfgShowSplash();
        idle();
        assertTrue(thread.bfgSplashSent());
    }
}
