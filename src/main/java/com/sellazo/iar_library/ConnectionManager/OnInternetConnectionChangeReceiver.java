package com.sellazo.iar_library.ConnectionManager;

/**
 * Delegate used to get a notification when the internet connection status has changed
 */
public interface OnInternetConnectionChangeReceiver  {
    /**
     * The connection type is an empty string when not connected.
     */
    public void OnInternetConnectionChange(boolean isConnected, String connectionType);
}
