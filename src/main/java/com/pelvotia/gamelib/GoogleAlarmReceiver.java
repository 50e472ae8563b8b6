package com.pelvotia.gamelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Woken by the downloader's alarm; starts GoogleDownloaderService again so the download goes on.
 */
public class GoogleAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        context.startService(new Intent(context, GoogleDownloaderService.class));
    }
}
