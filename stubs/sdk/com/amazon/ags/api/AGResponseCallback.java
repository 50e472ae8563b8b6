package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): the callback a response is given to.
 */
public interface AGResponseCallback<T>
{
    void onComplete(T result);
}
