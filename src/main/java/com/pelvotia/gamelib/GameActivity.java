/*
 * The launcher activity: it builds the GL view that runs the engine and publishes itself through
 * getInstance for the engine's callbacks. Per-build settings come from manifest meta-data. The
 * usingExtensionFiles flag splits two paths. An Amazon build starts WhisperSyncWrapper in onCreate
 * and releases it in onDestroy. A Play build starts GoogleDownloaderService when the main
 * expansion file is absent and reads game files through one cached ZipResourceFile. onResume and
 * onPause move the GL view and three music channels together. setGLThread must run before
 * sendBuyFailedNotification, which hands the stored thread to the engine.
 */
package com.pelvotia.gamelib;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.bigfishgames.bfglib.bfgActivity;
import com.bigfishgames.bfglib.bfgManager;

import java.io.File;
import java.io.IOException;

/**
 * The launcher activity. It creates the GL view that runs the engine and keeps the per-game
 * settings and the state that the engine's callbacks read through getInstance().
 */
public class GameActivity extends bfgActivity
{
    /**
     * Holds the most recently created activity; each onCreate overwrites it.
     */
    private static GameActivity mInstance;

    private GGEGLSurfaceView mGLView;
    /**
     * Null until setGLThread is called.
     */
    private GGEGLSurfaceView.GLThread mGLThread;
    /**
     * A new receiver is registered on every onResume and unregistered in onPause, so at most one
     * is registered at a time.
     */
    private ScreenStateReceiver mScreenStateReceiver;
    /**
     * Opened lazily by getMainExpansionFile and reused afterwards.
     */
    private ZipResourceFile mMainExpansionFile;

    /**
     * The display size in pixels, read once in onCreate and not refreshed afterwards.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    private boolean mIsVisible = false;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean mIsImageViewerShow = false;

    public static GameActivity getInstance()
    {
        return mInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The view reads the instance and the display size while it is built.
        mInstance = this;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDisplayWidth = dm.widthPixels;
        mDisplayHeight = dm.heightPixels;

        // The Handler is bound to the main looper, so the view can post work to the UI thread.
        mGLView = new GGEGLSurfaceView(this, getAssets(), new Handler(Looper.getMainLooper()));
        setContentView(mGLView);

        // Amazon build: start WhisperSync. Play build without the expansion file: start the
        // download. Play build with the file present: neither.
        if (!isUsingExtensionFiles())
        {
            WhisperSyncWrapper.getInstance().init(this);
        }
        else if (!isExtensionDownloaded())
        {
            startService(new Intent(this, GoogleDownloaderService.class));
        }

        // Paired with activityFinished in finish().
        bfgManager.activityStarted(getClass().getName());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Set first, so that music queued while hidden plays when the game resumes.
        mIsVisible = true;

        // Only hears unlocks while the game is in front, as in ImageViewer.
        mScreenStateReceiver = new ScreenStateReceiver();
        // ACTION_USER_PRESENT is broadcast when the user unlocks the device.
        registerReceiver(mScreenStateReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        // While the screen is locked, ScreenStateReceiver resumes the game when the user unlocks.
        if (!isScreenLocked())
        {
            customResume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mIsVisible = false;
        // Must match the registration in onResume; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(mScreenStateReceiver);

        // The GL view is paused before the music; customResume resumes them in the same order.
        mGLView.onPause();
        pauseMusic();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Mirrors onCreate: only an Amazon build initialised the wrapper.
        if (!isUsingExtensionFiles())
        {
            WhisperSyncWrapper.getInstance().release();
        }
    }

    @Override
    public void finish()
    {
        super.finish();

        bfgManager.activityFinished(getClass().getName());
    }

    public boolean isVisible()
    {
        return mIsVisible;
    }

    public void customResume()
    {
        mGLView.onResume();
        // Resumes channels 0, 1 and 2; pauseMusic walks the same three.
        for (int channel = 0; channel < 3; channel++)
        {
            GGEMediaPlayer.getInstance().resume(channel);
        }
    }

    public void pauseMusic()
    {
        for (int channel = 0; channel < 3; channel++)
        {
            GGEMediaPlayer.getInstance().pause(channel);
        }
    }

    public boolean isScreenLocked()
    {
        // True while the lock screen is up, whether or not the screen is on.
        return ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public void setImageViewerShow(boolean mark)
    {
        mIsImageViewerShow = mark;
    }

    public boolean isImageViewerShow()
    {
        return mIsImageViewerShow;
    }

    public void setGLThread(GGEGLSurfaceView.GLThread thread)
    {
        mGLThread = thread;
    }

    public void sendBuyFailedNotification()
    {
        // Passes the thread stored by setGLThread as the engine's callback object.
        GGEGameLib.onBuyFailed(mGLThread);
    }

    public void keepScreenOn(final boolean mark)
    {
        // Posted to the UI thread so the engine can call this from its own thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mark)
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public void clearGameActivity()
    {
        // finish() is posted to the UI thread for the same reason as keepScreenOn.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    public void setKeyValue(String key, boolean value)
    {
        // Uses the preferences file named after the package; apply() writes in the background.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public boolean isExtensionDownloaded()
    {
        return getMainExpansionPath().exists();
    }

    /**
     * Opened once and kept, since every game file is read through it.
     */
    public ZipResourceFile getMainExpansionFile() throws IOException
    {
        // If opening throws, the field stays null and the next call tries again.
        if (mMainExpansionFile == null)
        {
            mMainExpansionFile = new ZipResourceFile(getMainExpansionPath().getPath());
        }
        return mMainExpansionFile;
    }

    private File getMainExpansionPath()
    {
        // Stays 0 if the lookup fails. For version 1 of com.pelvotia.gamelib the path is <obb
        // dir>/main.1.com.pelvotia.gamelib.obb.
        int versionCode = 0;
        try
        {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Our own package is always there.
        }
        return new File(getObbDir(), "main." + versionCode + "." + getPackageName() + ".obb");
    }

    public int getDisplayWidth()
    {
        return mDisplayWidth;
    }

    public int getDisplayHeight()
    {
        return mDisplayHeight;
    }

    private Bundle getSettings()
    {
        try
        {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Bundle.EMPTY makes every setting read as null or false instead of failing.
            return Bundle.EMPTY;
        }
    }

    public String getProductID()
    {
        return getSettings().getString("productID");
    }

    /**
     * The store id used in the Tell-a-Friend link.
     */
    public String getGameTitle()
    {
        return getSettings().getString("gameTitle");
    }

    public String getAmazonAchievementPrefix()
    {
        return getSettings().getString("amazonAchievementPrefix");
    }

    public String getBase64PublicKey()
    {
        return getSettings().getString("base64PublicKey");
    }

    /**
     * True on a Play build, which reads its game files from the expansion file; false on an
     * Amazon build.
     */
    public boolean isUsingExtensionFiles()
    {
        // getBoolean defaults to false, so a manifest without this key is treated as an Amazon
        // build.
        return getSettings().getBoolean("usingExtensionFiles");
    }

    public boolean isGameFull()
    {
        return BFGWrapper.isPurchased(getProductID());
    }

    public String getClassSimpleName()
    {
        return getClass().getSimpleName();
    }
}
