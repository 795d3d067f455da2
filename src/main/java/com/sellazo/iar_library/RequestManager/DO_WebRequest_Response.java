/*
 * Holds one stored reply: the request id, response body, signature header value and whether the
 * request was marked persistent. AndroidRequestManager.getResponses returns a list of these.
 */
package com.sellazo.iar_library.RequestManager;

public final class DO_WebRequest_Response{
    public String uid;
    public String response;
    public String signature;
    public boolean persistence;

    public DO_WebRequest_Response(String uid,String response,String signature, boolean persistence)
    {
        this.uid = uid;
        this.response = response;
        this.signature = signature;
        this.persistence = persistence;
    }
}
