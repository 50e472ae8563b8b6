package com.bigfishgames.bfglib;

/**
 * Stand-in for the Big Fish SDK's billing (no registry serves the SDK): there is no store here,
 * so a purchase never starts and nothing is purchased.
 */
public class bfgPurchase
{
    public static boolean startPurchase(String productId)
    {
        return false;
    }

    public static boolean isPurchased(String productId)
    {
        return false;
    }
}
