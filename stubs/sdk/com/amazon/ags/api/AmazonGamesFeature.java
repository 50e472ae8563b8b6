package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): the features a game asks for.
 */
public enum AmazonGamesFeature
{
    Achievements
}
