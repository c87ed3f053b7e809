package com.telmebex.player.media.widget;

/**
 * Playback controls an app may hand to VodPlayerController.setMediaController.
 */
public interface MediaController {
}
