/*
 * On any broadcast it receives, counts the open requests held in SavedRequests and starts
 * WriteService again if at least one remains, so queued requests still have a service to send
 * them. When the count is zero it only logs (in debug builds) and leaves the service stopped.
 */
package com.sellazo.iar_library.RequestManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sellazo.iar_library.BuildConfig;
import com.sellazo.iar_library.SQLite.SavedRequests;

public class RestartServiceReceiver extends BroadcastReceiver {

    private static final String TAG = "iAR_Library";
    @Override
    public void onReceive(Context context, Intent intent)
    {
        //Get the Requests left
        int requestsLeft = SavedRequests.getInstance(context).readOpenRequests().size();
        if(BuildConfig.DEBUG)
        {
            Log.d(TAG,"WriteService Stops! Requests_Left: " + requestsLeft);
        }

        // Restart the service only while there are open requests left
        if(requestsLeft > 0)
        {
            if(BuildConfig.DEBUG)
            {
                Log.d(TAG,"Restarting WriteService");
            }
            context.startService(new Intent(context, WriteService.class));
        }
    }
}
