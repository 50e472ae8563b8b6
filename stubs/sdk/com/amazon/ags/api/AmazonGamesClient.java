package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

/**
 * Stand-in for Amazon GameCircle's client (no registry serves it, and it is a sign-in service):
 * signs nobody in; initialize answers later on the main thread with a ready client, which
 * release and shutdown drop.
 */
public class AmazonGamesClient
{
    private static AmazonGamesClient sClient;

    private final AchievementsClient mAchievementsClient = new AchievementsClient();

    public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                sClient = new AmazonGamesClient();
                callback.onServiceReady(sClient);
            }
        });
    }

    public static void release()
    {
        sClient = null;
    }

    public static void shutdown()
    {
        sClient = null;
    }

    public AchievementsClient getAchievementsClient()
    {
        return mAchievementsClient;
    }
}
