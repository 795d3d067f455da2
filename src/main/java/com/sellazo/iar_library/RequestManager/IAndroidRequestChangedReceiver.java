package com.sellazo.iar_library.RequestManager;

public interface IAndroidRequestChangedReceiver {

    /**
     * wasSent comes from arg1 == 0 in the service reply.
     */
    public void OnWebRequestDeleted(String uniqueID, boolean wasSent);

    public void OnStatusChanged(String uniqueID, int newStatus);

}
