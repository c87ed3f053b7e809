/*
 * Plays an on-demand video in a YZBVideoView. startWatch asks the server through ApiHelper for
 * watch info; its reply sets landscape if asked, keeps the watch id for stopWatch and gives the
 * play URL to the view, whose prepared callback then starts playback. startPlayer loads the
 * ijkplayer native libraries and wires the view's listeners, so setVideoView and setContext must
 * come first or the wiring is skipped. pause, resume and the buffering info events share paused
 * and seekPosition. Player errors and server errors go to the same ErrorListener, server errors
 * with extra 0.
 */
package com.telmebex.yzbsdk;

import android.content.Context;
import android.view.View;

import com.telmebex.apihelper.ApiHelper;
import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.apihelper.bean.VideoEntity;
import com.telmebex.player.media.widget.MediaController;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VodPlayerController
{
    /**
     * Set by pause on the stopPlayback path; resume sets it back to false.
     */
    private boolean wasPlaying;
    private boolean skipSeek;
    /**
     * -1 after an in-place pause means no seek on resume; any other value is the position recorded
     * before stopPlayback.
     */
    private long seekPosition = 0;
    /**
     * Watch id from the last watch-start reply, sent with the stop request; 0 before any reply.
     */
    private int watchId;
    /**
     * Set by pause and by a buffering start, cleared by resume and by buffering end.
     */
    protected boolean paused;

    private Context context;
    private String videoUrl;
    private PlayerConstants.PreparedListener preparedListener;
    private PlayerConstants.CompletionListener completionListener;
    private PlayerConstants.InfoListener infoListener;
    private PlayerConstants.ErrorListener errorListener;

    private YZBVideoView videoView;
    private MediaController mediaController;

    public void setPreparedListener(PlayerConstants.PreparedListener preparedListener)
    {
        this.preparedListener = preparedListener;
    }

    public void setCompletionListener(PlayerConstants.CompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    public void setInfoListener(PlayerConstants.InfoListener infoListener)
    {
        this.infoListener = infoListener;
    }

    public void setErrorListener(PlayerConstants.ErrorListener errorListener)
    {
        this.errorListener = errorListener;
    }

    public void setVideoView(YZBVideoView videoView)
    {
        this.videoView = videoView;
    }

    public void setMediaController(MediaController mediaController)
    {
        this.mediaController = mediaController;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setVideoUrl(String videoUrl)
    {
        this.videoUrl = videoUrl;
    }

    public void startWatch(String uid, String password, String vid, String
            requestUrl)
    {
        requestWatchStart(uid, password, vid, requestUrl);
    }

    public void stopWatch(String uid, String password, String vid, String
            requestUrl)
    {
        requestWatchStop(uid, password, vid, requestUrl);
    }

    /**
     * Library loading and profiling begin here; release ends the profile.
     */
    public void startPlayer()
    {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        attachListeners();
    }

    public void reset()
    {

    }

    public void resume()
    {
        // Acts only after pause or a buffering start has set paused, and clears it.
        if (null == videoView || !paused || videoView.isPlaying())
        {
            return;
        }

        if (!skipSeek)
        {
            // Example: paused while not playing at 42000, the view was stopped, so resume seeks to
            // 42000 before start; after an in-place pause seekPosition is -1 and no seek happens.
            if (seekPosition >= 0)
            {
                videoView.seekTo(seekPosition);
            }
        }
        if (wasPlaying)
        {
            wasPlaying = false;
        }

        paused = false;
        videoView.start();
    }

    public void stop()
    {

    }

    /**
     * A playing view is paused in place; otherwise, such as after a buffering start paused it, the
     * current position is saved and playback stopped, so resume seeks back.
     */
    public void pause()
    {
        if (videoView != null)
        {
            if (videoView.isPlaying())
            {
                seekPosition = -1;
                videoView.pause();
            }
            else
            {
                seekPosition = videoView.getCurrentPosition();
                wasPlaying = true;
                videoView.stopPlayback();
            }

            paused = true;
        }
    }

    /**
     * native_profileEnd runs even without a view, closing the profile started in startPlayer.
     */
    public void release()
    {
        if (null != videoView)
        {
            videoView.stopPlayback();
            videoView.release(true);
        }

        IjkMediaPlayer.native_profileEnd();
    }

    private void attachListeners()
    {
        if (null == videoView || null == context)
        {
            return;
        }

        // initVideoView runs before any listener is set on the view.
        videoView.initVideoView(context, false);
        videoView.setVisibility(View.VISIBLE);

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer)
            {
                if (null != preparedListener)
                {
                    preparedListener.onPrepared();
                }

                // Playback starts after the client callback, whatever it returns.
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer)
            {
                if (null != completionListener)
                {
                    completionListener.onCompletion();
                }
            }
        });

        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra)
            {
                // Every info code is forwarded to the client before the buffering handling below.
                dispatchInfo(what, extra);

                switch (what)
                {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Sets paused so that the following BUFFERING_END goes on to call start().
                        paused = true;
                        if (videoView.isPlaying())
                        {
                            videoView.pause();
                        }

                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        if (paused)
                        {
                            paused = false;
                            videoView.start();
                        }
                        break;
                }

                // Returning true marks every info event as handled.
                return true;
            }
        });

        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra)
            {
                // Player errors reach the client with the player's own what and extra values, and
                // are reported as handled.
                dispatchError(what, extra);

                return true;
            }
        });

    }

    private void requestWatchStart(String uid, String password, String vid, String
            baseUrl)
    {
        ApiHelper.getInstance(context).sdkWatchStart(uid, password, vid,
                baseUrl,
                new MyRequestCallBack()
                {
                    public void handleWatchInfo(VideoEntity video)
                    {
                        // Only the value 1 causes setLandscape() to be called, before the video path is set.
                        if (1 == video.getHorizontal())
                        {
                            videoView.setLandscape();
                        }

                        watchId = video.getWatchid();
                        // The prepared listener set in attachListeners starts playback once this
                        // path is ready.
                        videoView.setVideoPath(video.getPlay_url());
                        videoView.requestFocus();
                    }

                    @Override
                    public void onError(String error)
                    {
                        super.onError(error);

                        // Known server error strings map to their PlayerConstants codes, anything
                        // else to ERROR_OTHER, all with extra 0.
                        if ("E_VIDEO_NOT_EXISTS".equals(error))
                        {
                            dispatchError(PlayerConstants
                                            .ERROR_VIDEO_NOT_EXISTS,
                                    0);
                        }
                        else if ("E_APP_INVALID_KEY_SECRET".equals(error))
                        {
                            dispatchError(PlayerConstants
                                            .ERROR_INVALID_KEY_SECRET,
                                    0);
                        }
                        else if ("E_VIDEO_VOD_NOT_CREATED".equals(error))
                        {
                            dispatchError(PlayerConstants
                                            .ERROR_VOD_NOT_CREATED,
                                    0);
                        }
                        else
                        {
                            dispatchError(PlayerConstants
                                    .ERROR_OTHER, 0);
                        }
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        // A failed request, as opposed to a server error reply, maps to
                        // ERROR_REQUEST_FAILED.
                        dispatchError(PlayerConstants
                                .ERROR_REQUEST_FAILED, 0);
                    }

                    @Override
                    public void onSuccess(Object result)
                    {
                        handleWatchInfo((VideoEntity) result);
                    }
                });
    }

    private void requestWatchStop(String uid, String password, String vid,
                                  String requestUrl)
    {
        // Sends the watch id from the last start reply; the stop result and failures are not
        // reported to any listener.
        ApiHelper.getInstance(context).sdkWatchStop(uid,
                password, vid, requestUrl, watchId, new MyRequestCallBack()
                {
                    public void handleStopResult(String result)
                    {
                    }

                    @Override
                    public void onFailure(String error)
                    {

                    }

                    @Override
                    public void onError(String error)
                    {
                        super.onError(error);
                    }

                    @Override
                    public void onSuccess(Object result)
                    {
                        handleStopResult((String) result);
                    }
                });
    }

    /**
     * Both dispatch methods drop the event when no listener is set.
     */
    private void dispatchInfo(int what, int extra)
    {
        if (null != infoListener)
        {
            infoListener.onInfo(what, extra);
        }
    }

    private void dispatchError(int what, int extra)
    {
        if (null != errorListener)
        {
            errorListener.onError(what, extra);
        }
    }

}
