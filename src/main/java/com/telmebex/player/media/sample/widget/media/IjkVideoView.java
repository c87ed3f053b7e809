/*
 * Wraps one IjkMediaPlayer at a time behind a view: setVideoPath, or a start after the player was
 * released, opens a fresh player that prepares asynchronously. Until onPrepared sets prepared, a
 * seek is stored in seekWhenPrepared and a start only sets startWhenPrepared; onPrepared applies
 * the seek, calls the app's prepared listener, then starts if a start is still pending. Completion
 * and error clear the pending start before forwarding to the app's listeners. release drops the
 * player together with the prepared flag, and pause, seekTo and getCurrentPosition use the player
 * only when prepared.
 */
package com.telmebex.player.media.sample.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over an IjkMediaPlayer. A start or seek before the player is prepared is kept and
 * applied once it is.
 */
public class IjkVideoView extends FrameLayout {

    /**
     * Kept so start can reopen the same video after stopPlayback released the player.
     */
    private String videoPath;
    private IMediaPlayer mediaPlayer;
    /**
     * True from the player's onPrepared until release; while false no playback call reaches the
     * player.
     */
    private boolean prepared = false;
    /**
     * Whether playback should begin once prepared; set by start and cleared by pause, completion,
     * error and release(true).
     */
    private boolean startWhenPrepared = false;
    /**
     * Position in ms to seek to once prepared; 0 means none, and onPrepared resets it after
     * seeking.
     */
    private long seekWhenPrepared = 0;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnInfoListener onInfoListener;
    private IMediaPlayer.OnErrorListener onErrorListener;

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Sets the view up for playback; keepScreenOn keeps the screen on while the view is shown.
     */
    public void initVideoView(Context context, boolean keepScreenOn) {
        setKeepScreenOn(keepScreenOn);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Turns the view for a landscape video.
     */
    public void setLandscape() {
        // Android rotation is clockwise, so the whole view turns a quarter turn clockwise.
        setRotation(90f);
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // A new path drops a stored seek, so a position meant for the previous video is not
        // applied.
        seekWhenPrepared = 0;
        openVideo();
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    private void openVideo() {
        // Without a path nothing opens, so a start before setVideoPath only records
        // startWhenPrepared.
        if (videoPath == null) {
            return;
        }
        // The old player is released first while a pending start is kept, so only one player is
        // alive.
        release(false);
        final IMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                // The seek runs before the app's listener and the start, so playback begins at the
                // stored position.
                if (seekWhenPrepared > 0) {
                    mp.seekTo(seekWhenPrepared);
                    seekWhenPrepared = 0;
                }
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
                if (startWhenPrepared) {
                    mp.start();
                }
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                startWhenPrepared = false;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                // Reported as unhandled when no app listener is set.
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                startWhenPrepared = false;
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        player.setDataSource(videoPath);
        // prepared becomes true only later, in onPrepared.
        player.prepareAsync();
    }

    /**
     * Starts playback; after stopPlayback() it opens the video again.
     */
    public void start() {
        startWhenPrepared = true;
        if (mediaPlayer == null) {
            // A null player means nothing is open yet or it was released; openVideo reopens
            // videoPath and the start happens on prepare.
            openVideo();
        } else if (prepared) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        startWhenPrepared = false;
        // Before preparation only the pending start is cleared.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        // Reports 0 until the player is prepared.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void seekTo(long positionMs) {
        if (prepared) {
            mediaPlayer.seekTo(positionMs);
        } else {
            seekWhenPrepared = positionMs;
        }
    }

    /**
     * Stops playback and releases the player.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        // release(true) also clears the pending start, so the video stays stopped until start is
        // called again.
        release(true);
    }

    /**
     * Releases the player; clearTargetState also drops a pending start.
     */
    public void release(boolean clearTargetState) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        if (clearTargetState) {
            startWhenPrepared = false;
        }
    }
}
