package com.telmebex.yzbsdk;

/**
 * Player error codes, info codes and listener interfaces. Some values collide: ERROR_UNKNOWN and
 * INFO_UNKNOWN are both 1. Read a code together with the listener that delivered it.
 */
public interface PlayerConstants
{
    int ERROR_UNKNOWN = 1;
    int ERROR_NOT_PREPARED = 2;
    int ERROR_ABORTED = 3;

    /**
     * VodPlayerController passes info codes from the player through to InfoListener unchanged.
     */
    int INFO_VIDEO_LAGGING = 700;
    /**
     * Notification while stream buffer under-run. Playback paused.
     */
    int INFO_BUFFERING_START = 701;
    /**
     * Notification while the stream has been buffered enough to start playing
     * again.
     */
    int INFO_BUFFERING_END = 702;
    /**
     * Notification that will indicate the current available bandwidth in kilo-bits
     * per second.
     */
    int INFO_NETWORK_BANDWIDTH = 703;
    int INFO_BAD_INTERLEAVING = 800;
    /**
     * Notification the stream does not support seeking.
     */
    int INFO_NOT_SEEKABLE = 801;
    /**
     * Notification the metadata is updated in the player.
     */
    int INFO_METADATA_UPDATE = 802;
    int INFO_TIMED_TEXT = 900;
    /**
     * The video is rendered with rotation
     */
    int INFO_VIDEO_ROTATION_CHANGED = 10001;
    /**
     * Unspecified media player info.
     */
    int INFO_UNKNOWN = 1;


    /**
     * MediaPlayer encountered a server error
     */
    int ERROR_SERVER_DIED = 100;

    /**
     * The video is streamed and its container is not valid for progressive playback.
     */
    int ERROR_NOT_VALID_FOR_PROGRESSIVE = 200;
    /**
     * File or network related operation errors.
     */
    int ERROR_IO = -1004;
    int ERROR_UNSUPPORTED = -1010;
    /**
     * Bitstream is not conforming to the related coding standard or file spec.
     */
    int ERROR_MALFORMED = -1007;
    /**
     * Some operation takes too long to complete.
     */
    int ERROR_TIMED_OUT = -110;
    /**
     * Codes -10001 to -10005 come from the watch request, not from the player. VodPlayerController
     * sends them with extra set to 0.
     */
    int ERROR_OPERATION_FAILED = -10000;
    /**
     * Error code. The watch request failed.
     */
    int ERROR_REQUEST_FAILED = -10001;
    /**
     * Error code indicating no record for yzb id.
     */
    int ERROR_VIDEO_NOT_EXISTS = -10002;
    /**
     * Error code. Any other error of the watch request.
     */
    int ERROR_OTHER = -10003;
    /**
     * Error code. Invalid app key or secret.
     */
    int ERROR_INVALID_KEY_SECRET = -10004;
    /**
     * VOD not created.
     */
    int ERROR_VOD_NOT_CREATED = -10005;

    /**
     * Interface definition for a callback to be invoked when the media source
     * is ready for playback.
     */
    interface PreparedListener
    {
        boolean onPrepared();
    }

    /**
     * Interface definition of a callback to be invoked when playback of a
     * media source has completed.
     */
    interface CompletionListener
    {
        boolean onCompletion();
    }

    /**
     * VodPlayerController ignores the returned value, and the player-side listener always returns
     * true.
     */
    interface InfoListener
    {
        boolean onInfo(int what, int extra);
    }

    interface ErrorListener
    {
        boolean onError(int what, int extra);
    }
}
