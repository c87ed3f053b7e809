package com.telmebex.yzbsdk;

/**
 * Listener interfaces of LiveStreamController. States and errors are the controller's own codes,
 * which YZBSdk maps to its info and error codes.
 */
public interface LiveCallbacks
{
    interface StateListener
    {
        boolean onStateChanged(int state);
    }

    interface ErrorListener
    {
        boolean onError(int error);
    }

    /**
     * Set through LiveStreamController.setLiveListener; the controller calls nothing on it.
     */
    interface LiveListener
    {
    }
}
