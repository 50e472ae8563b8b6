/*
 * Most calls append a name to one static list that getRequests copies out; showSplash also sets a
 * flag, and the ad calls only toggle another.
 */
package com.bigfishgames.bfglib;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Big Fish SDK's manager (no registry serves the SDK): it shows no screen, ad,
 * rating or splash, and records each request by name where a test can read it.
 */
public class bfgManager
{
    private static final List<String> sRequests = new ArrayList<String>();
    private static boolean sAdsShown = false;
    private static boolean sSplashSent = false;

    private static synchronized void record(String request)
    {
        sRequests.add(request);
    }

    public static synchronized List<String> getRequests()
    {
        return new ArrayList<String>(sRequests);
    }

    public static void activityStarted(String activityName)
    {
        record("activityStarted " + activityName);
    }

    public static void activityFinished(String activityName)
    {
        record("activityFinished " + activityName);
    }

    public static void showMoreGames()
    {
        record("moreGames");
    }

    public static void showPrivacy()
    {
        record("privacy");
    }

    public static void showTerms()
    {
        record("terms");
    }

    public static void showSupport()
    {
        record("support");
    }

    public static void showSequel()
    {
        record("sequel");
    }

    public static void showRating(Activity activity)
    {
        record("rating");
    }

    public static void showSplash(Activity activity)
    {
        record("splash");
        sSplashSent = true;
    }

    public static boolean isSplashSent()
    {
        return sSplashSent;
    }

    public static void startAds()
    {
        sAdsShown = true;
    }

    public static void stopAds()
    {
        sAdsShown = false;
    }

    public static boolean areAdsShown()
    {
        return sAdsShown;
    }
}
