/*
 * Shows a full-screen watermark image from assets, opens the more-games screen through BFGWrapper,
 * and closes itself when the user comes back. The first onPause marks that the activity was left,
 * so the next onResume calls finish; start and finish are reported to bfgManager.
 */
package com.pelvotia.gamelib;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bigfishgames.bfglib.bfgActivity;
import com.bigfishgames.bfglib.bfgManager;

import java.io.IOException;
import java.io.InputStream;

public class WatermarkActivity extends bfgActivity
{
    /**
     * Set by the first onPause and never cleared, so any later resume finishes the activity.
     */
    private boolean mIsFromMoreGames = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watermark_layout);

        RelativeLayout layout_parent = findViewById(R.id.parentLayout);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ImageView watermark = new ImageView(this);
        try
        {
            // If the asset can't be opened, the stack trace is printed and an empty ImageView is
            // still added.
            InputStream in = getAssets().open("BlamRes/watermark.png");
            Drawable d = Drawable.createFromStream(in, null);
            in.close();
            watermark.setImageDrawable(d);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }


        watermark.setScaleType(ImageView.ScaleType.FIT_XY);
        layout_parent.addView(watermark, lp);

        // The finish-on-return logic depends on this activity being paused once the more-games
        // screen shows and resumed when it closes.
        BFGWrapper.showMoreGames();

        bfgManager.activityStarted(WatermarkActivity.this.getClass().getName());
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        mIsFromMoreGames = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mIsFromMoreGames)
            finish();
    }

    @Override
    public void finish()
    {
        super.finish();

        bfgManager.activityFinished(WatermarkActivity.this.getClass().getName());
    }
}
