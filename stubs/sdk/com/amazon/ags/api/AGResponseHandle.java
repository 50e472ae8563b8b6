package com.amazon.ags.api;

/**
 * Stand-in for Amazon GameCircle (no registry serves it): a request's response, already there,
 * handed to the callback as soon as one is set.
 */
public class AGResponseHandle<T>
{
    private final T mResponse;

    public AGResponseHandle(T response)
    {
        mResponse = response;
    }

    public void setCallback(AGResponseCallback<T> callback)
    {
        callback.onComplete(mResponse);
    }
}
