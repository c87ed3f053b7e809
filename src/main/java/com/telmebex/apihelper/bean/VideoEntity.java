package com.telmebex.apihelper.bean;

/**
 * A video as the watch and live-stop requests return it; filled by Gson from the server's fields.
 * horizontal is 1 for a landscape video.
 */
public class VideoEntity {
    private String play_url;
    private int watchid, horizontal;

    public String getPlay_url() {
        return play_url;
    }

    public int getWatchid() {
        return watchid;
    }

    public int getHorizontal() {
        return horizontal;
    }
}
