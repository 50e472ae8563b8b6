package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play's expansion downloader service (no registry serves the library). On
 * start it asks the licence check with the app's key and salt; the licence server's stand-in
 * always refuses, so the service records the unlicensed failure and stops. It downloads nothing.
 */
public abstract class DownloaderService extends Service
{
    public static final int STATUS_FAILED_UNLICENSED = 1;

    private int mStatus;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!isLicensed(getPublicKey(), getSALT()))
        {
            mStatus = STATUS_FAILED_UNLICENSED;
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /**
     * The licence server's stand-in: there is no server here, so every check is refused.
     */
    private boolean isLicensed(String publicKey, byte[] salt)
    {
        return false;
    }

    public int getStatus()
    {
        return mStatus;
    }
}
