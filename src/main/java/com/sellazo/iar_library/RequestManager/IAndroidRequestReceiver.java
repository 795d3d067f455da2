/*
 * Receives a finished request's id, body or error marker, signature and persistence string.
 */
package com.sellazo.iar_library.RequestManager;

public interface IAndroidRequestReceiver {

    public void OnRequestResponseReceived(String uniqueID, String response, String signature, String persistence);

}
