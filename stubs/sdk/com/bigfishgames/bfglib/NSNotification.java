package com.bigfishgames.bfglib;

/**
 * Stand-in for the Big Fish SDK's notification (no registry serves the SDK): it carries its name;
 * nothing here reads the object.
 */
public class NSNotification
{
    private String mName;

    public static NSNotification notificationWithName(String name, Object object)
    {
        NSNotification notification = new NSNotification();
        notification.mName = name;
        return notification;
    }

    public String getName()
    {
        return mName;
    }
}
