package com.sellazo.iar_library.RequestManager;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.sellazo.iar_library.BuildConfig;
import com.sellazo.iar_library.ConnectionManager.InternetConnectionReceiver;
import com.sellazo.iar_library.ConnectionManager.OnInternetConnectionChangeReceiver;
import com.sellazo.iar_library.SQLite.SavedRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Background service that queues web requests in the SavedRequests database and sends them while
 * online; requests blocked by others wait with status 2 until those finish.
 */
public class WriteService extends Service
{
    private static final String TAG = "iAR_Library";
    private int _StartID;

    private SavedRequests _SavedRequests_DB;
    private InternetConnectionReceiver PivotalEarth_InternetReceiver;

    /**
     * Holds uids already in flight or claimed by a client; every send path checks it so one uid is
     * never sent twice at once.
     */
    private CopyOnWriteArrayList<String> _SentRequests; //So we don't double send a request

    /**
     * Counts requests handed to AsyncRequest whose response has not come back yet; the service
     * stops itself only when this is 0.
     */
    private int _Requests_Left = 0;
    private boolean _Connected = false;

    /**
     * Messenger of the client side, set from outside; null means no client is listening, so
     * responses stay in the database only.
     */
    public static Messenger requestManager;
    final Messenger incomingMessenger = new Messenger(new IncomingHandler());

    public ServiceHandler mServiceHandler;

    @Override
    public void onCreate()
    {
        if (BuildConfig.DEBUG)
            Log.d(TAG, "onServiceCreated");

        _SentRequests = new CopyOnWriteArrayList<>();

        // Request handling runs on this background looper, off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        _Requests_Left = 0;
        _SavedRequests_DB = SavedRequests.getInstance(getApplicationContext());

        // Connection changes arrive through this listener and resend open requests when the device
        // comes online.
        PivotalEarth_InternetReceiver  = new InternetConnectionReceiver(getApplicationContext());
        PivotalEarth_InternetReceiver.setListener(new OnInternetConnectionChangeReceiver()
        {
            @Override
            public void OnInternetConnectionChange(boolean isInternetEnabled, String functionName)
            {
                _InternetChanged(isInternetEnabled);
            }
        }, getApplicationContext());
    }

    /**
     * Acts only when the state really flips, so repeated reports of the same state never queue the
     * same open requests twice.
     */
    private void _InternetChanged(boolean hasConnection)
    {
        if(this._Connected != hasConnection)
        {
            this._Connected = hasConnection;

            if(this._Connected)
            {
                //Get all messages from database which are not handled
                List<DO_WebRequest_Saved> iRequests = _SavedRequests_DB.readOpenRequests();

                for (DO_WebRequest_Saved thisRequest : iRequests)
                {
                    // Skips uids already sent or claimed, so a request in flight is not sent again
                    // on reconnect.
                    if(!_SentRequests.contains(thisRequest.uid))
                    {
                        //This request is not sent already
                        Message msg = new Message();

                        // The stored Bundle keeps persistence, headers and blockers; handleMessage
                        // writes the headers into the database again for this uid.
                        msg.obj = _SavedRequests_DB.getRequest(thisRequest.uid);
                        //Add it to the sendMessage quere
                        this.mServiceHandler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Queues every open request from the database on each start, except uids already in
     * _SentRequests, so a request in flight keeps its status.
     */
    @Override
    public int onStartCommand(Intent intent, int ignored_flags, int startId)
    {
        List<DO_WebRequest_Saved> iRequests = _SavedRequests_DB.readOpenRequests();

        if (BuildConfig.DEBUG)
            Log.d(TAG, "onStartCommand Startid:" + startId);

        for (DO_WebRequest_Saved thisRequest : iRequests)
        {
            if(_SentRequests.contains(thisRequest.uid))
                continue;

            //Add it to the sendMessage quere
            Message msg = new Message();
            msg.obj = _SavedRequests_DB.getRequest(thisRequest.uid);

            this.mServiceHandler.sendMessage(msg);
        }

        // Kept so stopSelf later stops only if no newer start has come in since.
        _StartID = startId;

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
         return incomingMessenger.getBinder();
    }

    @Override
    public void onDestroy()
    {
        PivotalEarth_InternetReceiver.destroyConnectionReceiver(getApplicationContext());
        // The background looper made in onCreate ends with this instance.
        mServiceHandler.getLooper().quitSafely();

        // Sends a broadcast to RestartServiceReceiver when the service is destroyed.
        Intent broadcastIntent = new Intent(this, RestartServiceReceiver.class);
        sendBroadcast(broadcastIntent);
    }

    protected final class ServiceHandler extends Handler implements IAndroidRequestReceiver
    {
        ServiceHandler(Looper iLooper) {
            super(iLooper);
        }

        /**
         * Receive a HTTP request
         * Status: 0 = Not processed yet, 1 = underProcess, 2 = waiting on blocking requests
         * @param msg Message whose obj is a Bundle with uid, json, url, persistence, headers and blocking
         */
        @Override
        public void handleMessage(Message msg)
        {
            Bundle input = (Bundle) msg.obj;
            String cuid = input.getString("uid");
            String cJSON = input.getString("json");
            String cURL = input.getString("url");
            boolean cPersistence = input.getBoolean("persistence");
            HashMap<String, String> cHeaders = (HashMap<String, String>) input.getSerializable("headers");
            String[] iBlocking = (String[]) input.getSerializable("blocking");

            if(cHeaders != null)
            {
                for (Map.Entry<String, String> entry : cHeaders.entrySet())
                {
                    _SavedRequests_DB.insertHeader(cuid, entry.getKey(), entry.getValue());
                }
            }

            if (BuildConfig.DEBUG)
                Log.d(TAG, "Service.handleMessage, connected: " + _Connected );

            int iBlocking_Count = 0;
            int finalStatus = DO_WebRequest_Saved.WAITING;

            if(null != iBlocking)
                iBlocking_Count = iBlocking.length;

            // Any blocking uid keeps this request BLOCKED and records each blocker; it is sent
            // later by getUnlockedByNotSent.
            if(iBlocking_Count > 0)
            {
                finalStatus = DO_WebRequest_Saved.BLOCKED;
                _SavedRequests_DB.insertRequest(cuid, cJSON, cURL, cPersistence, finalStatus);

                for(String thisBlocking : iBlocking)
                {
                    _SavedRequests_DB.insertBlocking(thisBlocking, cuid);
                }
            }
            else if(_Connected && !_SentRequests.contains(cuid))
            {
                finalStatus = DO_WebRequest_Saved.SENT;

                //Send request to server
                _SavedRequests_DB.insertRequest(cuid, cJSON, cURL, cPersistence, finalStatus);

                // Counter and set change before execute, so a fast response cannot drive the
                // counter below its true value.
                _Requests_Left++;
                _SentRequests.add(cuid);

                final AsyncRequest request = new AsyncRequest();
                request.processID = cuid;
                request.responseWaiter = this;

                request.execute(input);
            }
            else
            {
                finalStatus = DO_WebRequest_Saved.WAITING;
                _SavedRequests_DB.insertRequest(cuid, cJSON, cURL, cPersistence, finalStatus);
            }

            // Client notice (MSG_CHANGE_REQUEST_STATUS) with the final status; any failure is
            // ignored because the database already holds the state.
            try
            {
                if (requestManager != null)
                {
                    Message updateMsg = Message.obtain();
                    updateMsg.what = AndroidRequestManager.MSG_CHANGE_REQUEST_STATUS;
                    updateMsg.obj = new DO_WebRequest_Saved(cuid, cJSON, cURL, cPersistence, finalStatus);
                    requestManager.send(updateMsg);
                }
            }
            catch (Exception ignored) {}
        }

        /**
         * Called when a request has a response
         * @param request_id The request_uid for this request
         * @param response Actual response data from server, or INET_FAILED / NATIVE_REQUEST_EXCEPTION
         * @param signature The response's signature header
         * @param persistence "1" when the response should be persisted
         */
        @Override
        public void OnRequestResponseReceived(String request_id, String response, String signature, String persistence) {

            // Decrements for every response, failed or not, matching the increment made at send
            // time.
            _Requests_Left--;

            if (BuildConfig.DEBUG) {
                Log.d(TAG, "OnRequestResponseReceived: _Requests_Left: " + _Requests_Left);
                Log.d(TAG, "OnRequestResponseReceived: persistence " + persistence);
            }

            //Delete from servicemessage hash
            _SentRequests.remove(request_id);
            _SavedRequests_DB.insertResponse(request_id, response, signature, persistence.equals("1"));

            // INET_FAILED keeps the stored request and sends it again only while still connected;
            // offline it waits for the next reconnect.
            if (response.equals(AsyncRequest.INET_ERROR)) {
                //No internet connection right now... try again later
                if (_Connected) {
                    //Now request again. Seems there is an hiccup with the server?
                    if (BuildConfig.DEBUG)
                        Log.d(TAG, "OnRequestResponseReceived: resend request:" + request_id);
                    Bundle reRequest = _SavedRequests_DB.getRequest(request_id);

                    Message msg = Message.obtain();
                    msg.what = AndroidRequestManager.MSG_CREATE_REQUEST;
                    msg.obj = reRequest;
                    mServiceHandler.sendMessage(msg);
                }
            } else {
                //Connection was succesful
                _SavedRequests_DB.removeRequest(request_id);

                //Grab all requests we didn't sent, but are also not blocked anymore by this one
                ArrayList<Bundle> unblockedRequests = _SavedRequests_DB.getUnlockedByNotSent(request_id, _SentRequests);
                for (Bundle iUnblockedRequest : unblockedRequests) {
                    Message msg = Message.obtain();
                    msg.what = AndroidRequestManager.MSG_CREATE_REQUEST;
                    msg.obj = iUnblockedRequest;
                    mServiceHandler.sendMessage(msg);
                }

                try
                {
                    //Client is in memory, just send back the message
                    if (requestManager != null) {
                        Message msg = Message.obtain();

                        // Response goes to the client with MSG_CREATE_REQUEST as a list: uid,
                        // response, signature, persistence.
                        msg.what = AndroidRequestManager.MSG_CREATE_REQUEST;
                        ArrayList<String> iData_Response = new ArrayList<>(3);
                        iData_Response.add(request_id);
                        iData_Response.add(response);
                        iData_Response.add(signature);
                        iData_Response.add(persistence);
                        msg.obj = iData_Response;

                        try {
                            requestManager.send(msg);
                        } catch (RemoteException e) {
                            if (BuildConfig.DEBUG)
                            {
                                Log.d(TAG, "OnRequestResponseReceived: CRASH ");
                                e.printStackTrace();
                            }
                        }
                    }
                    else
                    {
                        //Handle here what to do with a response when the program is stopped
                        if (BuildConfig.DEBUG)
                            Log.d(TAG, "_Handle_Response: database");

                        // Without a client the service stops once no requests are left in flight.
                        if (_Requests_Left == 0)
                        {
                            if (BuildConfig.DEBUG)
                                Log.d(TAG, "OnRequestResponseReceived: StopSelf id:" + _StartID);
                            stopSelf(_StartID);
                        }
                    }
                }
                catch (Exception e)
                {
                    if (BuildConfig.DEBUG)
                    {
                        Log.d(TAG, "_Handle_Response EXCEPTION: " + e.toString());
                        Log.d(TAG, "_Handle_Response: database");
                    }

                    // Same stop rule when sending to the client throws.
                    if (_Requests_Left == 0)
                    {
                        if (BuildConfig.DEBUG)
                            Log.d(TAG, "OnRequestResponseReceived: StopSelf id:" + _StartID);
                        stopSelf(_StartID);
                    }
                }
            }
        }
    }

    /**
     * Handles messages from clients: MSG_DELETE_REQUEST claims a uid, MSG_UNREGISTER_CLIENT clears
     * the client messenger, every other what goes to ServiceHandler.
     */
    class IncomingHandler extends Handler       // Handler of incoming messages from clients.
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                //Client claims a request by its uid
                case AndroidRequestManager.MSG_DELETE_REQUEST:
                    String iUID = (String)msg.obj;
                    Message builtMsg = Message.obtain();
                    builtMsg.obj = iUID;
                    builtMsg.what = AndroidRequestManager.MSG_DELETE_REQUEST;

                    // arg1 = 0 means the uid is already in flight or claimed; arg1 = 1 means the
                    // client now owns it and it leaves the database.
                    if(_SentRequests.contains(iUID))
                    {
                        builtMsg.arg1 = 0;
                    }
                    else
                    {
                        _SentRequests.add(iUID);
                        _SavedRequests_DB.removeRequest(iUID);
                        builtMsg.arg1 = 1;
                    }

                    try
                    {
                        // requestManager is not checked for null here; a client must have set it
                        // before claiming.
                        requestManager.send(builtMsg);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }

                    break;
                case AndroidRequestManager.MSG_UNREGISTER_CLIENT:
                    //App stops.
                    requestManager = null;
                    break;
                default:
                    // The incoming Message cannot be queued again as it stands, so a copy goes to
                    // the worker handler.
                    Message messageCopy = Message.obtain(msg);
                    mServiceHandler.sendMessage(messageCopy);
                    break;
            }
        }
    }
}
