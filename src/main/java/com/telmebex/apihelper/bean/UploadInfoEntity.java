/*
 * Holds two strings, sid and upload_url, each with a plain getter and setter; both stay null until
 * they are set.
 */
package com.telmebex.apihelper.bean;

public class UploadInfoEntity {
    private String sid, upload_url;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUpload_url() {
        return upload_url;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }


}
