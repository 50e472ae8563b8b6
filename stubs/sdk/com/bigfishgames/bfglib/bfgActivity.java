package com.bigfishgames.bfglib;

import android.app.Activity;

/**
 * Stand-in for the Big Fish SDK's base activity (no registry serves the SDK): a plain Activity.
 */
public class bfgActivity extends Activity
{
}
