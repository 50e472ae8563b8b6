package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): why the service is not ready.
 */
public enum AmazonGamesStatus
{
    CANNOT_INITIALIZE
}
