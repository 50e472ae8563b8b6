/*
 * Static pass-throughs from engine requests to the Big Fish SDK, with no state of their own.
 * Purchases go to bfgPurchase, ads and SDK screens go to bfgManager, and analytics go to
 * bfgGameReporting. Each analytics method sends a fixed event name plus either the caller's id or
 * level name, or null.
 */
package com.pelvotia.gamelib;

import android.app.Activity;

import com.bigfishgames.bfglib.bfgGameReporting;
import com.bigfishgames.bfglib.bfgManager;
import com.bigfishgames.bfglib.bfgPurchase;

/**
 * The one class that talks to the Big Fish SDK: billing, ads, its screens, rating, splash and
 * analytics.
 */
public class BFGWrapper
{
    /**
     * False when the purchase could not start; the engine is then told it failed.
     */
    public static boolean beginPurchase(String productId)
    {
        return bfgPurchase.startPurchase(productId);
    }

    /**
     * GameActivity.isGameFull calls this with the manifest's productID, so the full-game check
     * asks the SDK on every call instead of caching.
     */
    public static boolean isPurchased(String productId)
    {
        return bfgPurchase.isPurchased(productId);
    }

    public static void startAds()
    {
        bfgManager.startAds();
    }

    public static void stopAds()
    {
        bfgManager.stopAds();
    }

    public static void showMoreGames()
    {
        bfgManager.showMoreGames();
    }

    public static void showPrivacy()
    {
        bfgManager.showPrivacy();
    }

    public static void showTerms()
    {
        bfgManager.showTerms();
    }

    public static void showSupport()
    {
        bfgManager.showSupport();
    }

    public static void showSequel()
    {
        bfgManager.showSequel();
    }

    /**
     * The splash and the rating screen take the calling Activity; the other screens need none.
     */
    public static void showSplash(Activity activity)
    {
        bfgManager.showSplash(activity);
    }

    /**
     * Lets the engine poll whether the splash started by showSplash has gone out.
     */
    public static boolean isSplashSent()
    {
        return bfgManager.isSplashSent();
    }

    public static void rateInGame(Activity activity)
    {
        bfgManager.showRating(activity);
    }

    /**
     * Only logs the tellAFriend event and shows nothing itself; the email is sent elsewhere.
     */
    public static void showTaF()
    {
        bfgGameReporting.logEvent("tellAFriend", null);
    }

    public static void logGameCompleted()
    {
        bfgGameReporting.logEvent("gameCompleted", null);
    }

    /**
     * The level name travels as the event's argument, so "levelStart" with "L1" is logged as that
     * pair.
     */
    public static void logLevelStart(String sLevelName)
    {
        bfgGameReporting.logEvent("levelStart", sLevelName);
    }

    public static void logLevelFinished(String sLevelName)
    {
        bfgGameReporting.logEvent("levelFinished", sLevelName);
    }

    public static void logMainMenuShown()
    {
        bfgGameReporting.logEvent("mainMenuShown", null);
    }

    public static void logOptionsShown()
    {
        bfgGameReporting.logEvent("optionsShown", null);
    }

    public static void logPurchaseMainMenuShown()
    {
        bfgGameReporting.logEvent("purchaseMainMenuShown", null);
    }

    public static void logPurchaseMainMenuClosed()
    {
        bfgGameReporting.logEvent("purchaseMainMenuClosed", null);
    }

    public static void logPurchasePayWallShown(String sID)
    {
        bfgGameReporting.logEvent("purchasePayWallShown", sID);
    }

    public static void logPurchasePayWallClosed()
    {
        bfgGameReporting.logEvent("purchasePayWallClosed", null);
    }

    public static void logRateMainMenuCanceled()
    {
        bfgGameReporting.logEvent("rateMainMenuCanceled", null);
    }

    public static void logAchievementEarned(String sID)
    {
        bfgGameReporting.logEvent("achievementEarned", sID);
    }

    public static void logGameHintRequested()
    {
        bfgGameReporting.logEvent("gameHintRequested", null);
    }

    public static void logMiniGameStart(String sID)
    {
        bfgGameReporting.logEvent("miniGameStart", sID);
    }

    public static void logMiniGameFinished(String sID)
    {
        bfgGameReporting.logEvent("miniGameFinished", sID);
    }

    /**
     * Tests read this back as the single entry "miniGameSkipped puzzle3" for id "puzzle3".
     */
    public static void logMiniGameSkipped(String sID)
    {
        bfgGameReporting.logEvent("miniGameSkipped", sID);
    }
}
