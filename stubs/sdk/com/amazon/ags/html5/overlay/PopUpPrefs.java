package com.amazon.ags.html5.overlay;

/**
 * Stand-in for Amazon GameCircle's pop-up settings (no registry serves it): whether its pop-ups
 * are shown.
 */
public enum PopUpPrefs
{
    INSTANCE;

    private boolean mEnabled = true;

    public void disable()
    {
        mEnabled = false;
    }

    public boolean isEnabled()
    {
        return mEnabled;
    }
}
