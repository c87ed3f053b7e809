package com.telmebex.apihelper.bean;

/**
 * The user that a registration returns; filled by Gson from the server's fields.
 */
public class User {
    private String sessionid, user_id;

    public String getSessionid() {
        return sessionid;
    }

    public String getUser_id() {
        return user_id;
    }
}
