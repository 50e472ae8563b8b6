package com.amazon.ags.api.achievements;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): the answer to updateProgress, which
 * here never fails.
 */
public class UpdateProgressResponse
{
    public boolean isError()
    {
        return false;
    }

    /**
     * Null, as there is no error.
     */
    public Enum<?> getError()
    {
        return null;
    }
}
