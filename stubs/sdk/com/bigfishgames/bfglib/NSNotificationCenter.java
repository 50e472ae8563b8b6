package com.bigfishgames.bfglib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Big Fish SDK's notification center (no registry serves the SDK): nothing in
 * this app observes, so each posted notification's name is recorded where a test can read it.
 */
public class NSNotificationCenter
{
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();
    private final List<String> mPosted = new ArrayList<String>();

    public static NSNotificationCenter defaultCenter()
    {
        return sDefaultCenter;
    }

    public synchronized void postNotification(NSNotification notification, long delay)
    {
        mPosted.add(notification.getName());
    }

    public synchronized List<String> getPosted()
    {
        return new ArrayList<String>(mPosted);
    }
}
