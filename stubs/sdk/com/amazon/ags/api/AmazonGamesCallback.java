package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): told whether the service is ready.
 */
public interface AmazonGamesCallback
{
    void onServiceReady(AmazonGamesClient amazonGamesClient);

    void onServiceNotReady(AmazonGamesStatus status);
}
