/*
 * Robolectric tests that drive the request queue library end to end. They bind a real WriteService
 * in process, answer requests from a local BackendServer and switch connectivity through the
 * shadowed ConnectivityManager. Callbacks record each reply by uid in responses and log answered,
 * deleted and status lines in events; await polls these while idling the main looper so that
 * posted callbacks get delivered. Other tests cover the SavedRequests queue table, the connection
 * listener, NativeSQLiteConnection and TimeZones. tearDown clears the static
 * WriteService.requestManager and resets the SavedRequests singleton, so no test sees another's
 * queue.
 */
package com.sellazo.iar_library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sellazo.iar_library.ConnectionManager.InternetConnectionReceiver;
import com.sellazo.iar_library.RequestManager.AndroidRequestManager;
import com.sellazo.iar_library.RequestManager.AsyncRequest;
import com.sellazo.iar_library.RequestManager.DO_WebRequest_Response;
import com.sellazo.iar_library.RequestManager.DO_WebRequest_Saved;
import com.sellazo.iar_library.RequestManager.IAndroidRequestChangedReceiver;
import com.sellazo.iar_library.RequestManager.IAndroidRequestReceiver;
import com.sellazo.iar_library.RequestManager.RestartServiceReceiver;
import com.sellazo.iar_library.RequestManager.WriteService;
import com.sellazo.iar_library.SQLite.NativeSQLiteConnection;
import com.sellazo.iar_library.SQLite.SavedRequests;
import com.sellazo.iar_library.TimeZone.TimeZones;
import com.sellazo.iar_library.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    private Application app;
    private BackendServer backend;
    private ServiceController<WriteService> service;
    /**
     * Holds uid → {response, signature, persistence}. It is a concurrent map, like the
     * synchronized events list, so await reads it consistently whichever thread the callbacks
     * write from.
     */
    private final Map<String, String[]> responses = new ConcurrentHashMap<>();
    /**
     * Entries look like "u1 answered", "u1 deleted true" or "u1 status 1"; tests check whether an
     * entry is present or count how often it occurs, never its position.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Persistence arrives as a string: the tests expect "1" for a persistent request and "0" for a
     * non-persistent one.
     */
    private final IAndroidRequestReceiver onResponse = (uid, response, signature, persistence) -> {
        responses.put(uid, new String[]{response, signature, persistence});
        events.add(uid + " answered");
    };
    private final IAndroidRequestChangedReceiver onChange = new IAndroidRequestChangedReceiver() {
        @Override public void OnWebRequestDeleted(String uid, boolean wasSent) { events.add(uid + " deleted " + wasSent); }
        @Override public void OnStatusChanged(String uid, int status) { events.add(uid + " status " + status); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The key the backend signs its replies with; the first test checks the signature the
        // client receives against backend.sign of the body.
        backend = new BackendServer("test-key");
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // The static Messenger would otherwise point the next test's service at this test's dead
        // client.
        WriteService.requestManager = null;
        // The database is closed before the singleton field is nulled, so the next getInstance
        // opens a new connection instead of reusing a closed one.
        SavedRequests.getInstance(app).close();
        Field f = SavedRequests.class.getDeclaredField("savedRequests"); // a fresh database per test
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Plays Android's part: creates WriteService and lets serviceBind reach it. */
    private AndroidRequestManager bind() {
        // create() runs onCreate; the controller is kept so tests can destroy this instance or
        // send to its binder directly.
        service = Robolectric.buildService(WriteService.class).create();
        // Tells the shadow application which binder to return when a bind targets WriteService;
        // without this, serviceBind would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WriteService.class), service.get().onBind(null));
        AndroidRequestManager manager = new AndroidRequestManager(app);
        manager.setListener(onResponse, onChange);
        manager.serviceBind();
        // The connection callback is delivered through the main looper, so the manager is only
        // bound after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Sends an offline broadcast and then an online one, idling after each so the receivers run;
     * the library therefore sees a change to connected whatever the starting state was.
     */
    private void reconnect() {
        setOnline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise the network is a connected, available
        // Wi-Fi network with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static HashMap<String, String> headers() {
        HashMap<String, String> h = new HashMap<>();
        // The echoed reply spells this header as "X-player", and the assertions match that
        // spelling.
        h.put("X-Player", "p-17");
        return h;
    }

    /**
     * Polls for up to 10 s, idling the main looper every 5 ms so queued callbacks can fire. The
     * final assert fails with the label what if the condition never held.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void sendPostsJsonWithHeadersAndHandsBackSignedResponse() throws Exception {
        AndroidRequestManager manager = bind();
        assertTrue(manager.MakeAndroidRequest("u1", backend.url("/orders"), "{\"item\":7}", true, headers(), null));
        // The response and the status change are separate callbacks, so the test waits for both
        // before it reads anything.
        await("response", () -> responses.containsKey("u1") && events.contains("u1 status 1"));

        String[] r = responses.get("u1");
        // Passing the body as the message shows the whole reply if one of the three substrings is
        // missing.
        assertTrue(r[0], r[0].contains("\"path\":\"/orders\"") && r[0].contains("\"X-player\":\"p-17\"")
                && r[0].contains("\"received\":{\"item\":7}"));
        assertEquals(backend.sign(r[0]), r[1]);
        assertEquals("1", r[2]);
        List<DO_WebRequest_Response> stored = manager.getResponses();
        assertEquals(1, stored.size());
        assertEquals(r[0], stored.get(0).response);
        assertEquals(r[1], stored.get(0).signature);
        assertTrue(stored.get(0).persistence);
        // Once a request has been answered, its row is gone from the saved-requests table.
        assertNull(SavedRequests.getInstance(app).getRequest("u1"));

        // Replies still queued when the listener is removed are dropped
        Messenger client = WriteService.requestManager;
        // Posts a late reply and a status change straight to the client Messenger, as the service
        // would. After removeListener and an idle, the events count must not change.
        client.send(Message.obtain(null, AndroidRequestManager.MSG_CREATE_REQUEST, new ArrayList<>(List.of("u1", "late", "", "1"))));
        client.send(Message.obtain(null, AndroidRequestManager.MSG_CHANGE_REQUEST_STATUS, new DO_WebRequest_Saved("u1", "{}", "", true, 1)));
        int seen = events.size();
        manager.removeListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, events.size());
    }

    @Test
    public void offlineRequestIsStoredAndSentWhenNetworkReturns() throws Exception {
        // Offline before binding, so the request can only be queued, with status 0.
        setOnline(false);
        AndroidRequestManager manager = bind();
        manager.MakeAndroidRequest("u2", backend.url("/later"), "{\"n\":2}", true, headers(), null);
        await("stored", () -> events.contains("u2 status 0"));
        assertEquals(0, SavedRequests.getInstance(app).getRequest("u2").getInt("status"));
        // Nothing may be answered while offline.
        assertTrue(responses.isEmpty());

        reconnect();
        await("sent after reconnect", () -> responses.containsKey("u2") && events.contains("u2 status 1"));
        assertTrue(responses.get("u2")[0].contains("\"X-player\":\"p-17\""));
        // The persistence flag stored with the queued row must still read "1" after the request
        // has waited offline and been sent later.
        assertEquals("persistence survives the reconnect", "1", responses.get("u2")[2]);
    }

    @Test
    public void blockedRequestWaitsForEveryBlocker() throws Exception {
        AndroidRequestManager manager = bind();
        // The create message is built by hand: the Bundle carries a blocking array of two uids,
        // and the message goes directly to the service's binder.
        Bundle blocked = new Bundle();
        blocked.putString("uid", "c");
        blocked.putString("url", backend.url("/c"));
        blocked.putString("json", "{\"step\":3}");
        blocked.putSerializable("headers", headers());
        blocked.putSerializable("blocking", new String[]{"a", "b"});
        Message msg = Message.obtain();
        msg.what = AndroidRequestManager.MSG_CREATE_REQUEST;
        msg.obj = blocked;
        new Messenger(service.get().onBind(null)).send(msg);
        // Status 2 marks a request held back by blockers; the same value is asserted on the stored
        // row below.
        await("blocked", () -> events.contains("c status 2"));
        Bundle saved = SavedRequests.getInstance(app).getRequest("c");
        assertEquals(2, saved.getInt("status"));
        // Sorted first because the order in which the blockers are stored is not part of the
        // check.
        assertArrayEquals(new String[]{"a", "b"}, sorted((String[]) saved.getSerializable("blocking")));

        reconnect(); // c is queued again from the database and must keep waiting
        manager.MakeAndroidRequest("a", backend.url("/a"), "{}", true, headers(), null);
        await("a answered", () -> responses.containsKey("a"));
        // With only a answered and b still outstanding, c must remain blocked (status 2).
        assertEquals(2, SavedRequests.getInstance(app).getRequest("c").getInt("status"));
        manager.MakeAndroidRequest("b", backend.url("/b"), "{}", true, headers(), null);
        // Answering b, the last blocker, releases c; it is then sent and reaches status 1.
        await("c released and sent", () -> responses.containsKey("c") && events.contains("c status 1"));
        assertTrue(responses.get("c")[0].contains("\"received\":{\"step\":3}"));
    }

    /**
     * Sorts the given array in place and returns that same array.
     */
    private static String[] sorted(String[] a) {
        Arrays.sort(a);
        return a;
    }

    @Test
    public void claimRemovesAWaitingRequestOnlyOnce() throws Exception {
        // Offline, so u4 stays queued and the first claim removes it before it can be sent.
        setOnline(false);
        AndroidRequestManager manager = bind();
        manager.MakeAndroidRequest("u4", backend.url("/x"), "{}", true, headers(), null);
        await("stored", () -> events.contains("u4 status 0"));

        // true here only means the service took the delete message, since an unbound manager
        // returns false. The outcome arrives later through OnWebRequestDeleted.
        assertTrue(manager.tryDeleteRequest("u4"));
        await("claimed before it was sent", () -> events.contains("u4 deleted false"));
        assertNull(SavedRequests.getInstance(app).getRequest("u4"));
        // A second claim of the same uid is still accepted, but it reports wasSent as true instead
        // of removing a row again.
        assertTrue(manager.tryDeleteRequest("u4"));
        await("claimed already", () -> events.contains("u4 deleted true"));
    }

    @Test
    public void storedResponsesAndRequests() throws Exception {
        AndroidRequestManager manager = bind();
        manager.MakeAndroidRequest("keep", backend.url("/k"), "{}", true, headers(), null);
        // The fourth argument is the persistence flag: "keep" is persistent and "drop" is not.
        manager.MakeAndroidRequest("drop", backend.url("/d"), "{}", false, headers(), null);
        await("both answered", () -> responses.size() == 2);
        assertEquals(2, manager.getResponses().size());
        // Only non-persistent replies are removed, so 2 stored responses become 1.
        manager.removeNonPersistentResponses();
        List<DO_WebRequest_Response> left = manager.getResponses();
        assertEquals(1, left.size());
        assertEquals("keep", left.get(0).uid);
        manager.removeResponse("keep");
        assertTrue(manager.getResponses().isEmpty());

        SavedRequests db = SavedRequests.getInstance(app);
        // Arguments are uid, json, url, persistence and status; the assertions below show BLOCKED
        // stored as 2 and WAITING as 0.
        db.insertRequest("w", "{}", "http://127.0.0.1/w", true, DO_WebRequest_Saved.BLOCKED);
        db.insertRequest("o", "{}", "http://127.0.0.1/o", false, DO_WebRequest_Saved.WAITING);
        Map<String, Integer> all = new HashMap<>();
        for (DO_WebRequest_Saved s : db.readAllRequests()) all.put(s.uid, s.status);
        assertEquals(Map.of("w", 2, "o", 0), all);
        // Both a blocked row and a waiting row count as open.
        assertEquals(2, db.readOpenRequests().size());
        Bundle w = db.getRequest("w");
        assertEquals(2, w.getInt("status"));
        assertTrue(w.getBoolean("persistence"));
        // An unknown uid gives null, not an empty Bundle.
        assertNull(db.getRequest("none"));
    }

    @Test
    public void destroyedServiceRestartsOnlyWhileRequestsAreOpen() throws Exception {
        setOnline(false);
        // Robolectric loads no manifest here: register the receiver the manifest declares.
        app.registerReceiver(new RestartServiceReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        AndroidRequestManager manager = bind();
        // A second instance is created and destroyed while the queue is still empty; it must start
        // nothing.
        ServiceController<WriteService> idle = Robolectric.buildService(WriteService.class).create();
        // Clears starts left by earlier steps, so that only the receiver's restart can show up
        // below.
        shadowOf(app).clearStartedServices();
        idle.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // With u6 queued offline, destroying the bound service must lead to a start intent for
        // WriteService.
        manager.MakeAndroidRequest("u6", backend.url("/x"), "{}", true, headers(), null);
        await("stored", () -> events.contains("u6 status 0"));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(WriteService.class.getName(), restart.getComponent().getClassName());

        // Restarted, then back online: only the running instance sends u6, and once.
        Robolectric.buildService(WriteService.class, restart).create().startCommand(0, 1);
        // The restarted instance loads u6 from the database again, so "u6 status 0" is logged a
        // second time.
        await("queued again while offline", () -> Collections.frequency(events, "u6 status 0") == 2);
        reconnect();
        await("sent after reconnect", () -> responses.containsKey("u6"));
        // Waits a little longer and idles, so that a second send of u6 would also be answered and
        // counted before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Collections.frequency(events, "u6 answered"));
    }

    @Test
    public void connectionListenerReportsNowAndOnEachChange() {
        List<String> seen = new ArrayList<>();
        InternetConnectionReceiver receiver = new InternetConnectionReceiver(app);
        // setListener reports the current state at once: a single entry with true and the type
        // name of Robolectric's default active network.
        receiver.setListener((connected, type) -> seen.add(connected + " " + type), app);
        assertEquals(List.of("true " + ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo().getTypeName()), seen);

        setOnline(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // When offline, the listener gets false with an empty type name.
        assertEquals("false ", seen.get(seen.size() - 1));
        receiver.destroyConnectionReceiver(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After destroyConnectionReceiver, a later broadcast adds nothing, so only the first two
        // entries remain.
        assertEquals(2, seen.size());
    }

    @Test
    public void appDatabaseRoundTrip() {
        NativeSQLiteConnection db = new NativeSQLiteConnection("game.db", app);
        db.ExecuteQuery(new Object[0], "CREATE TABLE scores (name TEXT, points INTEGER)");
        HashMap<String, String> row = new HashMap<>();
        row.put("name", "ana");
        row.put("points", "7");
        // InsertHashmap takes every value as a string, here "7" for an INTEGER column; the query
        // below reads it back as the number 7.
        db.InsertHashmap("scores", row);
        ContentValues cv = new ContentValues();
        cv.put("name", "ben");
        cv.put("points", 3);
        db.InsertContentValues("scores", cv);
        // Bound argument: ana goes from 7 to 8, while ben keeps 3.
        db.ExecuteQuery(new Object[]{"ana"}, "UPDATE scores SET points = points + 1 WHERE name = ?");
        // Failures throw and leave the data as it was.
        assertThrows(SQLException.class, () -> db.ExecuteQuery(new Object[0], "UPDATE missing SET x = 1"));
        // Inserting into a table that does not exist throws as well.
        assertThrows(SQLException.class, () -> db.InsertContentValues("missing", cv));

        Cursor c = db.CreateQuery("SELECT name, points FROM scores ORDER BY name");
        // The open cursor stays readable while other statements run
        db.ExecuteQuery(new Object[0], "CREATE TABLE log (line TEXT)");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(0) + "=" + c.getInt(1));
        c.close();
        db.Destroy();
        // Rows come back in name order: "ana=8", then "ben=3".
        assertEquals(List.of("ana=8", "ben=3"), rows);
    }

    @Test
    public void timeZones() {
        TimeZones tz = new TimeZones();
        assertEquals("Asia/Tokyo", tz.GetTimeZone("Asia/Tokyo").getID());
        // Offsets are whole hours as strings: Tokyo is UTC+9 and gives "9", Kolkata is UTC+5:30
        // and gives "5".
        assertEquals("9", tz.GetOffset("Asia/Tokyo"));
        assertEquals("5", tz.GetOffset("Asia/Kolkata"));
        // Reads the time as UTC and converts it to the zone: 12:00 + 9 h = 21:00 on the same day,
        // keeping the slash format.
        assertEquals("01/03/2024 21:00:00", tz.GetDateinTimezone("01/03/2024 12:00:00", "Asia/Tokyo"));
        // The inverse conversion: 21:00 in Tokyo − 9 h = 12:00 UTC.
        assertEquals("01/03/2024 12:00:00", tz.GetDateinUTC("01/03/2024 21:00:00", "Asia/Tokyo"));
    }

    @Test
    public void timeZonesOnUnknownOrUnparsableInput() {
        TimeZones tz = new TimeZones();
        // java.util.TimeZone maps an unknown ID to GMT, so the offset is "0".
        assertEquals("GMT", tz.GetTimeZone("Nowhere/City").getID());
        assertEquals("0", tz.GetOffset("Nowhere/City"));
        // Input that does not match the slash format yields the placeholder "0000-00-00 00:00:00".
        assertEquals("0000-00-00 00:00:00", tz.GetDateinTimezone("2024-03-01 12:00", "Asia/Tokyo"));
        assertEquals("0000-00-00 00:00:00", tz.GetDateinUTC("yesterday", "Asia/Tokyo"));
    }

    @Test
    public void requestsAreRefusedUntilTheServiceIsBound() {
        AndroidRequestManager manager = new AndroidRequestManager(app);
        manager.setListener(onResponse, onChange);
        // Without serviceBind, both calls return false at once.
        assertFalse(manager.MakeAndroidRequest("u", backend.url("/x"), "{}", true, headers(), null));
        assertFalse(manager.tryDeleteRequest("u"));
    }

    @Test
    public void failedRequestsAnswerTheirErrorAndItIsStored() throws Exception {
        AndroidRequestManager manager = bind();
        manager.MakeAndroidRequest("bad", backend.url("/bad"), "not json", true, headers(), null);
        // Null headers and non-persistent: the tests expect the library's NATIVE_REQUEST_EXCEPTION
        // text, an empty signature and persistence "0".
        manager.MakeAndroidRequest("bare", backend.url("/bare"), "{}", false, null, null);
        await("both answered", () -> responses.size() == 2);

        String[] bad = responses.get("bad");
        // A backend error is still handed back as the response body, with an empty signature.
        assertTrue(bad[0], bad[0].startsWith("{\"error\":\"body is not a JSON object\""));
        assertEquals("", bad[1]);
        assertArrayEquals(new String[]{AsyncRequest.NATIVE_REQUEST_EXCEPTION, "", "0"}, responses.get("bare"));
        Map<String, String> stored = new HashMap<>();
        for (DO_WebRequest_Response r : manager.getResponses()) stored.put(r.uid, r.response);
        // Failed replies are stored in getResponses just like successful ones.
        assertEquals(Map.of("bad", bad[0], "bare", AsyncRequest.NATIVE_REQUEST_EXCEPTION), stored);
    }
}
