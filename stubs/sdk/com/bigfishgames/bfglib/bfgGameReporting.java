package com.bigfishgames.bfglib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Big Fish SDK's analytics (no registry serves the SDK): each event is recorded
 * as "name argument" where a test can read it, and sent nowhere.
 */
public class bfgGameReporting
{
    private static final List<String> sEvents = new ArrayList<String>();

    public static synchronized void logEvent(String name, String argument)
    {
        sEvents.add(name + " " + argument);
    }

    public static synchronized List<String> getEvents()
    {
        return new ArrayList<String>(sEvents);
    }
}
