/*
 * When the device is unlocked (ACTION_USER_PRESENT), resumes the game through
 * GameActivity.customResume, choosing the rule by which activity registered the receiver:
 * GameActivity only if it is visible, ImageViewer only if an instance exists and GameActivity
 * doesn't report the screen locked.
 */
package com.pelvotia.gamelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction()))
        {
            // The context is the registering activity, so its simple name tells which one is in
            // front.
            String activityName = context.getClass().getSimpleName();

            if (activityName.equalsIgnoreCase(GameActivity.getInstance().getClassSimpleName()))
            {
                if (GameActivity.getInstance().isVisible())
                {
                    GameActivity.getInstance().customResume();
                }
            }
            else if (activityName.equals(ImageViewer.class.getSimpleName()) && ImageViewer.getInstance() != null)
            {
                if (!GameActivity.getInstance().isScreenLocked())
                {
                    GameActivity.getInstance().customResume();
                }
            }
        }
    }
}
