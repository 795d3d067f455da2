/*
 * Client side of a background WriteService: it starts the service if it is not running, binds to
 * it and talks to it through Messenger messages. MakeAndroidRequest packs a request into a Bundle
 * and sends MSG_CREATE_REQUEST, and tryDeleteRequest sends MSG_DELETE_REQUEST. Replies arrive on
 * the local messenger, which serviceBind publishes in WriteService.requestManager, and
 * IncomingHandler passes them on to the two listeners. Stored responses are read and removed
 * through the SavedRequests instance. The event listener must be set before serviceBind, and
 * nothing is sent until the binding connects.
 */
package com.sellazo.iar_library.RequestManager;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.sellazo.iar_library.BuildConfig;
import com.sellazo.iar_library.SQLite.SavedRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AndroidRequestManager {

    private static final String TAG = "iAR_Library";

    private Context currentContext;

    private Messenger mService;
    /**
     * mBound turns true only in onServiceConnected, which runs after bindService returns; until
     * then every send is skipped.
     */
    private boolean mBound = false;

    private IAndroidRequestReceiver eventListener;

    private IAndroidRequestChangedReceiver statusListener;

    private SavedRequests _SQLiteConnection;

    public AndroidRequestManager(Context currentContext)
    {
        this.currentContext = currentContext;
        // getInstance is also what RestartServiceReceiver uses to reach the stored requests.
        _SQLiteConnection = SavedRequests.getInstance(currentContext);
    }

    /**
     * The same codes label both the commands sent to the service and the replies handled in
     * IncomingHandler.
     */
    public static final int MSG_UNREGISTER_CLIENT = 1;
    public static final int MSG_CREATE_REQUEST = 2;
    public static final int MSG_DELETE_REQUEST = 3;
    public static final int MSG_CHANGE_REQUEST_STATUS = 4;

    /**
     * Returns whether the manager was bound when it tried to send; false means nothing was sent. A
     * RemoteException is only printed, and the method still returns true.
     */
    public boolean MakeAndroidRequest(String UID, String URL, String JSON, boolean persistence, HashMap<String, String> headers, String[] custom_extras)
    {
        Bundle bu = new Bundle();
            bu.putSerializable("headers",headers);
            bu.putString("url", URL);
            bu.putString("json", JSON);
            bu.putString("uid", UID);
            bu.putBoolean("persistence", persistence);

        if(mBound)
        {
            Message msg = Message.obtain();
            msg.what = MSG_CREATE_REQUEST;
            msg.obj = bu;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return mBound;
    }

    public List<DO_WebRequest_Response> getResponses(){
        return _SQLiteConnection.getResponses();
    }

    public void removeResponse(String uniqueID)
    {
        _SQLiteConnection.removeResponse(uniqueID);
    }


    public void removeNonPersistentResponses()
    {
        _SQLiteConnection.DeleteNonPersistentResponses();
    }

    /**
     * Unlike MakeAndroidRequest, this also returns false when the send throws. true only means the
     * delete message went out; the outcome arrives later through OnWebRequestDeleted.
     */
    public boolean tryDeleteRequest(String UID){
        Message msg = Message.obtain();
        msg.what = MSG_DELETE_REQUEST;
        msg.obj = UID;

        if(mBound)
        {
            try {
                mService.send(msg);
                return true;
            } catch (RemoteException e) {

            }
        }

        return false;
    }

    public void setListener(IAndroidRequestReceiver eventListener, IAndroidRequestChangedReceiver statusListener)
    {
        this.eventListener = eventListener;

        this.statusListener = statusListener;
    }



    public void removeListener()
    {
        eventListener = null;
        statusListener = null;
        // Listeners are cleared before unbinding; replies still queued for them are dropped.
        unBind();
    }

    // Binding //
    public void serviceBind()
    {
        // Starting the service explicitly lets it keep running after this client unbinds, which
        // BIND_AUTO_CREATE alone would not do.
        createService();
        Intent intent = new Intent(currentContext, WriteService.class);
        currentContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // The reply messenger is published only when an event listener is already set. Because it
        // is stored in a static field, the last manager to bind this way receives the replies.
        if(eventListener != null)
        {
            WriteService.requestManager = messenger;
        }
    }

    private void createService()
    {
        boolean running = isMyServiceRunning(WriteService.class);
        if(!running) {
            Intent i = new Intent(currentContext, WriteService.class);
            currentContext.startService(i);
        }
    }

    private void unBind()
    {
        // A second call does nothing, because mBound is already false after the first.
        if(mBound)
        {
            // The static reference is cleared first, so it no longer points at this manager's
            // messenger once the unregister message goes out.
            WriteService.requestManager = null;
            // Tell the service this client is leaving before unbinding.
            Message msg = Message.obtain();
            msg.what = MSG_UNREGISTER_CLIENT;
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            currentContext.unbindService(mConnection);

            mService = null;
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if(BuildConfig.DEBUG)
            {
                Log.d(TAG, "onServiceConnected");
            }
            mService = new Messenger(service);
            mBound = true;
        }

        // Only the flag is reset here. mService keeps the old Messenger, and unBind skips its
        // cleanup while mBound is false.
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mBound = false;
        }
    };


    /**
     * Its handler receives the service's replies. serviceBind hands this object to WriteService.
     */
    private Messenger messenger = new Messenger(new IncomingHandler());

    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg)
        {
            // Each case expects its own payload: MSG_CREATE_REQUEST needs an ArrayList of at least
            // four strings (id, response, signature, persistence), MSG_DELETE_REQUEST needs a
            // String id with the result in arg1, and MSG_CHANGE_REQUEST_STATUS needs a
            // DO_WebRequest_Saved. Any other payload type fails the cast.
            switch (msg.what) {
                case AndroidRequestManager.MSG_CREATE_REQUEST:
                    ArrayList<String> obj = (ArrayList<String>)msg.obj;
                    if (eventListener != null)
                        eventListener.OnRequestResponseReceived(obj.get(0),obj.get(1),obj.get(2),obj.get(3));
                    super.handleMessage(msg);
                    break;
                case AndroidRequestManager.MSG_DELETE_REQUEST:
                    String data = (String)msg.obj;
                    // arg1 equal to 0 means the request had already been sent or claimed.
                    if (statusListener != null)
                        statusListener.OnWebRequestDeleted(data, msg.arg1 == 0);
                    super.handleMessage(msg);
                    break;
                case AndroidRequestManager.MSG_CHANGE_REQUEST_STATUS:
                    DO_WebRequest_Saved temporal_data = (DO_WebRequest_Saved)msg.obj;
                    if (statusListener != null)
                        statusListener.OnStatusChanged(temporal_data.uid, temporal_data.status);
                    super.handleMessage(msg);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) currentContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // A service matches by its fully qualified class name.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // /Binding //
}
