/*
 * Connects to Amazon GameCircle with only the achievements feature and exposes it through one
 * shared instance. init starts the client once per process and resets GameActivity's
 * INCOMING_CLOUD_DATA flag; GameCircle then calls back onServiceReady, which stores the client and
 * posts "whispersyncInitComplete", or onServiceNotReady, which resets the flag and posts
 * "whispersyncDataLoaded". Achievement updates and the overlay need the stored client: until it
 * arrives, updates are dropped and the overlay shows a toast instead.
 */
package com.pelvotia.gamelib;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.html5.overlay.PopUpPrefs;
import com.bigfishgames.bfglib.NSNotification;
import com.bigfishgames.bfglib.NSNotificationCenter;

import java.util.EnumSet;

public class WhisperSyncWrapper implements AmazonGamesCallback {
    public static final String AMZN_ACHIEV_KEY = "User_amzn_achievements";
    /**
     * Key in GameActivity's key-value store; set to false both on init and when the service is not
     * ready.
     */
    public static final String INCOMING_CLOUD_DATA = "INCOMING_CLOUD_DATA";

    private final static String TAG = "WhisperSyncWrapper";
    private final static WhisperSyncWrapper instance = new WhisperSyncWrapper();
    private AmazonGamesClient mAmazonGamesClient;

    private Handler mHandler;
    private Activity mActivity;

    public WhisperSyncWrapper()
    {
        // Created during static initialization of the shared instance, so it uses the Looper of
        // whichever thread first loads this class.
        mHandler = new Handler();
    }
    
    public static WhisperSyncWrapper getInstance()
    {
        return instance;
    }

    public void init(Activity activity)
    {
        // mActivity doubles as the init guard: repeated calls are ignored, and release leaves it
        // set, so a later init call does nothing.
        if (mActivity == null)
        {
            // Initialize incoming data
            GameActivity.getInstance().setKeyValue(WhisperSyncWrapper.INCOMING_CLOUD_DATA, false);
            
            mActivity = activity;

            Log.d(TAG, "Calling AmazonGamesClient initialize");

            // First thing to do is initialize the service and wire up the callbacks.  Include any
            // of the AmazonGamesFeatures as you initialize your service
            EnumSet<AmazonGamesFeature> myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements);

            // Returns before the service is up; the outcome arrives later through onServiceReady
            // or onServiceNotReady.
            AmazonGamesClient.initialize(activity, this, myGameFeatures);
        }
    }

    public void release()
    {
        // The client is released before the service is shut down.
        AmazonGamesClient.release();

        AmazonGamesClient.shutdown();
    }

    public void setCurrentSlot(int slot)
    {
    }

    public void updateCRC32()
    {
    }

    public String getStringData(String key)
    {
        return null;
    }

    public String getIntData(String key)
    {
        return null;
    }

    public String getDoubleData(String key)
    {
        return null;
    }

    public String getBoolData(String key)
    {
        return null;
    }

    public void setStringData(String key, String value)
    {
    }

    public void setIntData(String key, int value)
    {
    }

    public void setDoubleData(String key, double value)
    {
    }

    public void setBoolData(String key, boolean value)
    {
    }

    public void saveData()
    {
    }

    public void clearData()
    {
    }

    public void flush()
    {
    }

    @Override
    public void onServiceNotReady(AmazonGamesStatus status)
    {
        Log.d(TAG, "GameCircle not ready " + status);

        // Initialize incoming data
        GameActivity.getInstance().setKeyValue(WhisperSyncWrapper.INCOMING_CLOUD_DATA, false);
        
        // Posts the same notification listeners wait on for loaded cloud data, so they can go on
        // with INCOMING_CLOUD_DATA left false.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("whispersyncDataLoaded", null), 0);
    }

    @Override
    public void onServiceReady(AmazonGamesClient amazonGamesClient)
    {
        Log.d(TAG, "GameCircle ready");

        // Until this runs the field is null, and updateAchievementProgress and
        // showAchievementsOverlay take their early-return paths.
        mAmazonGamesClient = amazonGamesClient;

        PopUpPrefs.INSTANCE.disable();
        
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("whispersyncInitComplete", null), 0);
    }

    public void updateAchievementProgress(String achievementId)
    {
        // If the client was not initialized, just return.
        if (mAmazonGamesClient == null)
        {
            return;
        }

        Log.d(TAG, "ID: " + achievementId);

        // Now that we have the achievements client, we can call updateProgress.
        AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();

        // Progress is a percentage, so 100.0f marks the achievement fully complete on each call
        // rather than adding to it.
        AGResponseHandle<UpdateProgressResponse> handle = acClient.updateProgress(achievementId, 100.0f);
        handle.setCallback(new AGResponseCallback<UpdateProgressResponse>() {

            @Override
            public void onComplete(UpdateProgressResponse result)
            {
                // Failures are only logged; the update is not retried.
                if (result.isError())
                {
                    Log.d(TAG, "Error " + result.getError().name());
                }
            }
        });
    }

    public void showAchievementsOverlay()
    {
        // If the client was not initialized, show a notice and return.
        if (mAmazonGamesClient == null)
        {
            // The toast is posted to mHandler and shown with mActivity, the activity given to
            // init.
            mHandler.post(new Runnable() {

                @Override
                public void run()
                {
                    Toast.makeText(mActivity, "GameCircle Client is not available. Achievements will not displayed.", Toast.LENGTH_LONG).show();    
                }
            });
            
            return;
        }

        // Now that we have the achievements client, we can display the overlay.
        AchievementsClient acClient = mAmazonGamesClient.getAchievementsClient();
        acClient.showAchievementsOverlay();
    }
}
