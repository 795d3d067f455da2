/*
 * Performs one HTTP POST off the main thread and hands the outcome to a listener. doInBackground
 * reads url, json, headers and persistence from the Bundle. It sends the JSON body with
 * Content-Type application/json plus the given headers, then builds a three-entry list: the
 * response body or an error marker, the signature header, and the persistence flag as "1" or "0".
 * onPostExecute passes processID and those three entries to responseWaiter, which must be set
 * before the task runs.
 */
package com.sellazo.iar_library.RequestManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.sellazo.iar_library.BuildConfig;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class AsyncRequest extends AsyncTask<Bundle, Void, ArrayList<String>> {

    private static final String TAG = "iAR_Library";

    /**
     * These markers take the place of the body: INET_ERROR when the host cannot be resolved,
     * NATIVE_REQUEST_EXCEPTION for any other failure.
     */
    public static final String INET_ERROR = "INET_FAILED";
    public static final String NATIVE_REQUEST_EXCEPTION = "NATIVE_REQUEST_EXCEPTION";

    public IAndroidRequestReceiver responseWaiter;
    public String processID;

    @Override
    protected ArrayList<String> doInBackground(Bundle... params) {
        Bundle request = params[0];
        ArrayList<String> response = new ArrayList<>(2);
        HttpURLConnection urlConnection = null;

        String outputResponse = "";

        InputStream answer;

        String signature_buf = "";

        try {
            URL url = new URL(request.getString("url"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");

            String json_toSend = request.getString("json");

            // If the Bundle has no headers entry, the loop throws and the request ends as
            // NATIVE_REQUEST_EXCEPTION.
            HashMap<String, String> map = (HashMap<String, String>) request.getSerializable("headers");

            for (Map.Entry<String, String> entry : map.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            //Send request
            urlConnection.setDoOutput(true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()));
            writer.write(json_toSend);
            writer.close();

            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            // Only 2xx replies read the signature header; any other status returns the error body
            // with an empty signature. Example: a 404 with body "not found" on a persistent
            // request gives ["not found", "", "1"].
            if (200 <= code && code <= 299) {
                answer = urlConnection.getInputStream();
                //Get Signature
                signature_buf = urlConnection.getHeaderField("signature");
                if (signature_buf == null) signature_buf = "";
            } else {
                answer = urlConnection.getErrorStream();
            }

            // With the \A delimiter the Scanner returns the whole stream as one token, and an
            // empty stream gives an empty string.
            Scanner s = new Scanner(answer).useDelimiter("\\A");
            outputResponse = s.hasNext() ? s.next() : "";
            answer.close();
        } catch (UnknownHostException ex) {
            try{
                System.out.println("Unknown Host Ex");
            }finally{
                response.add(INET_ERROR);
                response.add(signature_buf != null ? signature_buf : "");
                response.add(request.getBoolean("persistence") ? "1" : "0");

                if(BuildConfig.DEBUG){
                    Log.d(TAG, "Persistence received: " + request.getBoolean("persistence"));
                }
                return response;
            }
        } catch (java.lang.Exception ex) {
            try
            {
                if(BuildConfig.DEBUG)
                {
                    ex.printStackTrace();
                    Log.d(TAG,"Exception in request: " + ex.getMessage());
                }
            }finally{
                response.add(NATIVE_REQUEST_EXCEPTION);
                response.add(signature_buf != null ? signature_buf : "");
                response.add(request.getBoolean("persistence") ? "1" : "0");
                if(BuildConfig.DEBUG){
                    Log.d(TAG, "Persistence received: " + request.getBoolean("persistence"));
                }
                return response;
            }
        } catch (Throwable ex) {
            // Any other failure is reported as NATIVE_REQUEST_EXCEPTION too
            outputResponse = NATIVE_REQUEST_EXCEPTION;
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

        // Both the normal path and the Throwable path end here, so a Throwable produces the same
        // marker as an Exception.
        response.add(outputResponse);
        response.add(signature_buf != null ? signature_buf : "");
        response.add(request.getBoolean("persistence") ? "1" : "0");

        if(BuildConfig.DEBUG){
            Log.d(TAG, "Persistence received: " + request.getBoolean("persistence"));
        }

        return response;
    }

    @Override
    protected void onPostExecute(ArrayList<String> result) {
        responseWaiter.OnRequestResponseReceived(processID, result.get(0), result.get(1), result.get(2));
    }
}
