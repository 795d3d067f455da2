/*
 * Plays the engine's use of AndroidRequestManager against a local BackendServer. WriteService is
 * started and its binder registered with Robolectric, so the manager's serviceBind receives it
 * once the main looper runs. Two requests go out, and the test waits up to ten seconds for both
 * responses. It then lists the stored responses, removes the non-persistent ones and counts what
 * is left. It ends by converting a date with TimeZones and by writing and reading one row through
 * NativeSQLiteConnection.
 */
package com.sellazo.iar_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.database.Cursor;
import android.os.Looper;

import com.sellazo.iar_library.RequestManager.AndroidRequestManager;
import com.sellazo.iar_library.RequestManager.DO_WebRequest_Response;
import com.sellazo.iar_library.RequestManager.IAndroidRequestChangedReceiver;
import com.sellazo.iar_library.RequestManager.WriteService;
import com.sellazo.iar_library.SQLite.NativeSQLiteConnection;
import com.sellazo.iar_library.TimeZone.TimeZones;
import com.sellazo.iar_library.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Plays the game engine's calls into the request-queue plug-in; Robolectric plays Android. */
@RunWith(RobolectricTestRunner.class)
public class RequestQueueExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendServer backend = new BackendServer("example-key"); // stands in for the web backend

        // Android's part: start WriteService and hand its binder to bindService.
        ServiceController<WriteService> service = Robolectric.buildService(WriteService.class).create().startCommand(0, 1);
        // Without this registration, bindService for WriteService would find no binder under
        // Robolectric and onServiceConnected would never arrive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WriteService.class), service.get().onBind(null));

        // The engine's part.
        Set<String> answered = ConcurrentHashMap.newKeySet();
        AndroidRequestManager manager = new AndroidRequestManager(app);
        manager.setListener((uid, response, signature, persistence) -> {
            System.out.println("OnRequestResponseReceived " + uid + " persistence=" + persistence
                    + "\n  response=" + response + "\n  signature=" + signature);
            answered.add(uid);
        }, new IAndroidRequestChangedReceiver() {
            @Override public void OnWebRequestDeleted(String uid, boolean wasSent) {
                System.out.println("OnWebRequestDeleted " + uid + " " + wasSent);
            }
            @Override public void OnStatusChanged(String uid, int status) {
                System.out.println("OnStatusChanged " + uid + " -> " + status);
            }
        });
        manager.serviceBind();
        shadowOf(Looper.getMainLooper()).idle(); // lets onServiceConnected arrive

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer example-token");
        headers.put("X-Device", "tablet-3");
        // The two requests share the same headers and a null last argument, and differ in the
        // fourth argument: true for order-1 and false for score-7.
        System.out.println("MakeAndroidRequest order-1: " + manager.MakeAndroidRequest("order-1",
                backend.url("/orders"), "{\"item\":\"shield\",\"count\":1}", true, headers, null));
        System.out.println("MakeAndroidRequest score-7: " + manager.MakeAndroidRequest("score-7",
                backend.url("/scores"), "{\"level\":7,\"score\":1200}", false, headers, null));

        // Each pass runs what is queued on the main looper, so responses posted there reach the
        // listener, then sleeps 5 ms. After ten seconds the test goes on with whatever has
        // arrived.
        long end = System.currentTimeMillis() + 10_000;
        while (answered.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        for (DO_WebRequest_Response r : manager.getResponses())
            System.out.println("getResponses: " + r.uid + " persistence=" + r.persistence);
        // Run after getResponses, so the list above shows the responses before removal and the
        // count below shows them after it.
        manager.removeNonPersistentResponses();
        System.out.println("after removeNonPersistentResponses: " + manager.getResponses().size() + " response(s) left");

        System.out.println("01/03/2024 12:00:00 UTC in Europe/Madrid: "
                + new TimeZones().GetDateinTimezone("01/03/2024 12:00:00", "Europe/Madrid"));

        NativeSQLiteConnection db = new NativeSQLiteConnection("example.db", app);
        // IF NOT EXISTS lets the statement succeed when the table already exists; it is passed an
        // empty argument array.
        db.ExecuteQuery(new Object[0], "CREATE TABLE IF NOT EXISTS saves (slot INTEGER, name TEXT)");
        HashMap<String, String> row = new HashMap<>();
        row.put("slot", "1");
        row.put("name", "castle");
        // Both values go in as strings, and slot is read back below with getInt(0) from the
        // INTEGER column.
        db.InsertHashmap("saves", row);
        Cursor c = db.CreateQuery("SELECT slot, name FROM saves");
        while (c.moveToNext()) System.out.println("NativeSQLiteConnection row: slot " + c.getInt(0) + " = " + c.getString(1));
        // The cursor is closed after its last row is read and before Destroy ends the connection.
        c.close();
        db.Destroy();

        backend.stop();
    }
}
