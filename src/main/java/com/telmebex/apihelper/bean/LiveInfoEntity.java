/*
 * Holds the details of one live session as plain fields, each read and written through its own
 * getter and setter with no checks or conversions. Nothing is set at construction, so the strings
 * stay null and live_id stays 0 until a setter is called.
 */
package com.telmebex.apihelper.bean;

public class LiveInfoEntity {
    /**
     * chat_server_port is kept as a String, not a number, so callers must convert it before using
     * it as a port.
     */
    private String chat_server_ip, upload_thumb_url, chat_server_port, share_url, live_url, vid, weibo_access_token;
    private int live_id;

    public String getShare_url() {
        return share_url;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public String getWeibo_access_token() {
        return weibo_access_token;
    }

    public void setWeibo_access_token(String weibo_access_token) {
        this.weibo_access_token = weibo_access_token;
    }

    public void setChat_server_ip(String chat_server_ip) {
        this.chat_server_ip = chat_server_ip;
    }

    public void setUpload_thumb_url(String upload_thumb_url) {
        this.upload_thumb_url = upload_thumb_url;
    }

    public void setChat_server_port(String chat_server_port) {
        this.chat_server_port = chat_server_port;
    }

    public void setLive_url(String live_url) {
        this.live_url = live_url;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setLive_id(int live_id) {
        this.live_id = live_id;
    }

    public String getChat_server_ip() {
        return chat_server_ip;
    }

    public String getUpload_thumb_url() {
        return upload_thumb_url;
    }

    public String getChat_server_port() {
        return chat_server_port;
    }

    public String getLive_url() {
        return live_url;
    }

    public String getVid() {
        return vid;
    }

    public int getLive_id() {
        return live_id;
    }
}
