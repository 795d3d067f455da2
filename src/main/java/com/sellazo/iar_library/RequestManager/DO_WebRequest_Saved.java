/*
 * Describes a queued request: id, JSON body, target URL, persistence flag and a status code from
 * the constants below. AndroidRequestManager reads uid and status from it when a
 * MSG_CHANGE_REQUEST_STATUS reply arrives.
 */
package com.sellazo.iar_library.RequestManager;

public final class DO_WebRequest_Saved {

    public String uid;
    public String json;
    public String url;
    public boolean persistence;
    public int status;

    public static final int WAITING = 0;
    public static final int SENT = 1;
    public static final int BLOCKED = 2;

    public DO_WebRequest_Saved(String uid,String json, String url, boolean persistence, int status)
    {
        this.uid = uid;
        this.json = json;
        this.url = url;
        this.persistence = persistence;
        this.status = status;
    }

    public DO_WebRequest_Saved(){}
}
