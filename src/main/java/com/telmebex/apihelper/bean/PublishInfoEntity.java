package com.telmebex.apihelper.bean;

/**
 * Publish state of an uploaded file; filled by Gson from the server's fields. vid and thumb_url
 * stay null until status is 3 (done).
 */
public class PublishInfoEntity {
    private int status;
    private String vid, thumb_url;

    public int getStatus() {
        return status;
    }

    public String getVid() {
        return vid;
    }

    public String getThumb_url() {
        return thumb_url;
    }
}
