/*
 * Shows one image full-screen with a 50-pixel margin, read by name from the main expansion file if
 * GameActivity reports it downloaded, otherwise from the app's assets, and closes on any tap on
 * the image or the surrounding layout. It tells GameActivity whether it is showing through
 * setImageViewerShow, pauses music when paused, and on resume calls customResume unless the screen
 * is locked. While resumed it registers a ScreenStateReceiver for ACTION_USER_PRESENT, so
 * unlocking the device can also trigger customResume; onPause unregisters it. Start and finish are
 * reported to bfgManager, and the latest instance is kept in a static field for the receiver to
 * check.
 */
package com.pelvotia.gamelib;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.bfgActivity;
import com.bigfishgames.bfglib.bfgManager;

import java.io.IOException;
import java.io.InputStream;

public class ImageViewer extends bfgActivity implements View.OnClickListener
{

    /**
     * Shared by every instance; posting the image load to it defers the read and decode instead of
     * running them inline in onCreate.
     */
    private static Handler mHandler = new Handler();

    private ScreenStateReceiver mScreenStateReceiver;
    
    /**
     * Set in onCreate and never cleared, so it holds the most recently created viewer;
     * ScreenStateReceiver only tests it for non-null.
     */
    private static ImageViewer mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mInstance = this;
        
        // Fade between activities
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        RelativeLayout rl = new RelativeLayout(this);
        rl.setOnClickListener(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bundle extras = getIntent().getExtras();

        // Without an imageName extra there is nothing to display, so the else branch finishes at
        // once and activityStarted is never reported.
        if (extras != null && extras.containsKey("imageName"))
        {
            final ImageView im = new ImageView(this);

            final String imageName = extras.getString("imageName");

            mHandler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    if (im != null)
                    {
                        im.setOnClickListener(ImageViewer.this);

                        InputStream inputStream = null;
                        
                        try
                        {
                            // The name is looked up in the downloaded expansion file first, so the
                            // same name must exist there and in assets.
                            if (GameActivity.getInstance().isExtensionDownloaded())
                            {
                                inputStream = GameActivity.getInstance().getMainExpansionFile().getInputStream(imageName);
                            }
                            else
                            {
                                inputStream = getAssets().open(imageName);
                            }
                            // Returning here also skips the FIT_XY scale type set after the
                            // finally block.
                            if (inputStream == null)
                            {
                                // Nothing to show; leave the view untouched
                                return;
                            }
                            Drawable d = Drawable.createFromStream(inputStream, null);
                            im.setImageDrawable(d);
                        }
                        catch (IOException e)
                        {
                            // On a read failure the view stays empty, but the scale type is still
                            // set below.
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Closing in finally releases the stream whether decoding succeeded or
                            // threw; an error while closing is ignored.
                            if (inputStream != null)
                            {
                                try
                                {
                                    inputStream.close();
                                }
                                catch (IOException e)
                                {
                                    
                                }
                            }
                        }


                        im.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
            });


            // Example: on a 1080x1920 display the image gets 980x1820 pixels at offset (50,50),
            // leaving 50 pixels on every side.
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The MATCH_PARENT sizes are replaced right below by explicit pixel sizes.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.width = dm.widthPixels - 100;
            params.height = dm.heightPixels - 100;
            params.topMargin = 50;
            params.leftMargin = 50;
            im.setLayoutParams(params);

            rl.addView(im);

            setContentView(rl);

            bfgManager.activityStarted(getClass().getName());
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering here pairs with the registration in onResume, so the receiver is only
        // active while this activity is in front.
        unRegisterScreenBroadcastReceiver();

        GameActivity.getInstance().setImageViewerShow(false);
        GameActivity.getInstance().pauseMusic();

        // Fade between activities
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        GameActivity.getInstance().setImageViewerShow(true);

        registerScreenBroadcastReceiver();
        
        // When locked, resuming is left to ScreenStateReceiver once the user unlocks.
        if (!GameActivity.getInstance().isScreenLocked())
        {
            GameActivity.getInstance().customResume();
        }
    }

    @Override
    public void onClick(View v)
    {
        GameActivity.getInstance().setImageViewerShow(false);

        finish();
    }

    private void registerScreenBroadcastReceiver()
    {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // A new receiver is made on each resume; the previous one was unregistered in onPause.
        mScreenStateReceiver = new ScreenStateReceiver();
        registerReceiver(mScreenStateReceiver, filter);
    }

    private void unRegisterScreenBroadcastReceiver()
    {
        // Null before the first onResume, so onPause can run safely without a registered receiver.
        if (mScreenStateReceiver != null)
        {
            try
            {
                unregisterReceiver(mScreenStateReceiver);
            }
            catch (IllegalArgumentException e)
            {
                //Receiver not registered. Do nothing.
            }
        }
    }
    
    public static ImageViewer getInstance()
    {
    	return mInstance;
    }
    
    @Override
    public void finish()
    {
        // Covers every exit path (tap and missing extra) so bfgManager always sees a matching
        // activityFinished.
        super.finish();

        bfgManager.activityFinished(ImageViewer.this.getClass().getName());
    }
}
