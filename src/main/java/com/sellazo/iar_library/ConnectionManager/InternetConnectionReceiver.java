/*
 * Listens for connectivity broadcasts and tells one listener whether a network is connected, along
 * with its type name. The constructor registers the receiver with the given context straight away,
 * so broadcasts can arrive before any listener is set; those are ignored. setListener stores the
 * listener and at once reports the current state, so the caller does not have to wait for the next
 * change. destroyConnectionReceiver unregisters the receiver from the context it is given.
 */
package com.sellazo.iar_library.ConnectionManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnectionReceiver extends BroadcastReceiver {

    private OnInternetConnectionChangeReceiver eventListener;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(eventListener == null)return;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        // An empty type name means not connected. It is filled in only when isConnected is true,
        // so a null NetworkInfo is never dereferenced.
        String networkType = "";

        if(isConnected)
        {
            networkType =  activeNetwork.getTypeName();
        }

        eventListener.OnInternetConnectionChange(isConnected, networkType);
    }

    public InternetConnectionReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    public void setListener(OnInternetConnectionChangeReceiver eventListener, Context context)
    {
        this.eventListener = eventListener;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        String networkType = "";

        if(isConnected)
        {
            networkType =  activeNetwork.getTypeName();
        }

        this.eventListener.OnInternetConnectionChange(isConnected, networkType);
    }

    public void destroyConnectionReceiver(Context context)
    {
        context.unregisterReceiver(this);
    }
}
