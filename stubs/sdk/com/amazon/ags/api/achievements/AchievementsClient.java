package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Amazon GameCircle's achievements (no registry serves it): keeps each
 * achievement's progress and counts the overlay requests, where a test can read them.
 */
public class AchievementsClient
{
    private static final Map<String, Float> sProgress = new HashMap<String, Float>();
    private static int sOverlaysShown = 0;

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete)
    {
        synchronized (sProgress)
        {
            sProgress.put(achievementId, percentComplete);
        }
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse());
    }

    public void showAchievementsOverlay()
    {
        sOverlaysShown++;
    }

    public static Float getProgress(String achievementId)
    {
        synchronized (sProgress)
        {
            return sProgress.get(achievementId);
        }
    }

    public static int getOverlaysShown()
    {
        return sOverlaysShown;
    }
}
