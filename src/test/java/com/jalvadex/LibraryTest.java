/*
 * Checks the jalvadex helpers the app builds on. These are the message DB with its ordering,
 * updates and prefix search, async queries, buffered preferences, BasicApi against a local HTTP
 * server, notification display and the log wrapper. Each test stands alone on Robolectric's
 * application context, and the BasicApi test uses a server on a free loopback port.
 */
package com.jalvadex;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalvadex.DB.DB;
import com.jalvadex.Preference.Preferences;
import com.jalvadex.api.BasicApi;
import com.jalvadex.log.Log;
import com.jalvadex.notification.NotificationHelper;
import com.jalvadex.notification.NotificationHelper.NotificationAction;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.function.Consumer;

import belnomex.app.R;
import belnomex.app.message.Message;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Saves a new text message and returns it so a test can change it later.
     */
    static Message msg(DB db, String text) {
        Message m = new Message();
        m.setMessage(text);
        m.save(db);
        return m;
    }

    @Test
    public void dbStoresFindsOrdersAndDeletesMessages() {
        DB db = new DB(app);
        msg(db, "B milk");
        msg(db, "plain");
        msg(db, "B bread");
        List<Message> all = Message.getAll(db);
        // getAll lists the newest message first: B bread was saved last and comes first.
        assertEquals("[B bread, plain, B milk]", all.toString());
        // Saving a fetched message updates it in place and keeps its B prefix, so eggs is listed
        // as B eggs.
        all.get(0).setMessage("eggs");
        all.get(0).save(db);
        all.get(1).delete(db, app);
        assertEquals("[B eggs, B milk]", Message.getAll(db).toString());
        // Prefix search matches the listed text: B m finds only B milk.
        assertEquals("[B milk]", Message.getStartingWith(db, "B m").toString());
    }

    @Test
    public void updateKeepsAudioAndQuotedPrefixMatches() {
        DB db = new DB(app);
        Message a = new Message();
        a.setAudio("rec.mp3", "C");
        a.save(db);
        msg(db, "it's");
        // Index 1 is the audio message, which was saved before it's. Renaming it keeps it audio,
        // and its text becomes C rec.mp3 call.
        Message got = Message.getAll(db).get(1);
        got.setAudioName("call");
        got.save(db);
        got = Message.getAll(db).get(1);
        assertTrue(got.isAudio());
        assertEquals("C rec.mp3 call", got.getMessage());
        // A prefix holding a quote still matches, so it' finds it's.
        assertEquals("[it's]", Message.getStartingWith(db, "it'").toString());
    }

    @Test
    public void rawQueryAsyncDeliversOnDbThreadToCurrentListener() throws Exception {
        DB db = new DB(app);
        msg(db, "x");
        String[] got = new String[1];
        // The first listener fails on any call. It is replaced before the looper idles, which
        // shows that the listener set at delivery time is the one called.
        db.setDBListener((id, c) -> fail());
        db.rawQueryAsync(7, "select Text from message", null);
        Thread main = Thread.currentThread();
        db.setDBListener((id, c) -> {
            c.moveToFirst();
            got[0] = id + c.getString(0) + (Thread.currentThread() == main);
        });
        // Idles for up to five seconds until the result arrives. The value is the id, then the
        // text, then whether delivery ran on the test thread: 7, x and true.
        for (long end = System.nanoTime() + 5_000_000_000L; got[0] == null && System.nanoTime() < end; Thread.sleep(2))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7xtrue", got[0]);
    }

    @Test
    public void preferencesWriteOnlyOnCommit() {
        // set only buffers its values, so a second Preferences sees nothing until commit. The
        // name-and-group form stores under group_name: sync and notes become notes_sync.
        Preferences p = new Preferences(app).set("k", "v");
        p.set("sync", "notes", "on");
        Preferences q = new Preferences(app);
        assertNull(q.get("k"));
        assertNull(q.get("notes_sync"));
        p.commit();
        assertEquals("v", q.get("k"));
        assertEquals("on", q.get("sync", "notes"));
        assertEquals("on", q.get("notes_sync"));
    }

    /**
     * Records each callback, in order, into log, and lets a test refuse the connection through go.
     */
    static class Api extends BasicApi {
        boolean go = true;
        String log = "";
        /**
         * The return value decides whether the request goes on. With false, the log shows only
         * done after conn.
         */
        protected boolean onConnection(HttpURLConnection c) { log += "conn "; return go; }
        protected void onResponseReceived(InputStream in) {
            try { log += getString(in) + " "; } catch (Exception e) { throw new RuntimeException(e); }
        }
        protected void onError(Exception ex) { log += "error"; }
        protected void onDone() { log += "done"; }
    }

    /**
     * Runs one call on a fresh Api and returns its callback log.
     */
    static String call(boolean go, Consumer<Api> c) {
        Api a = new Api();
        a.go = go;
        c.accept(a);
        return a.log;
    }

    @Test
    public void basicApiDeliversResponses() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] hits = {0};
        // Answers every request with its method and its URL-decoded body and counts the hits, so
        // the log shows exactly what was sent.
        s.createContext("/", x -> {
            hits[0]++;
            byte[] b = (x.getRequestMethod() + " " + URLDecoder.decode(new String(x.getRequestBody().readAllBytes(), UTF_8), UTF_8)).getBytes(UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String url = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        try {
            // A GET sends no body, which is why two spaces follow GET. The map form of postData
            // logs no conn, so it does not go through onConnection. The two refused connections
            // make no request, so the hit count stays at three.
            assertEquals("conn GET  done", call(true, a -> a.callUrl(url)));
            assertEquals("POST k=a b done", call(true, a -> a.postData(url, new HashMap<>(Map.of("k", "a b")))));
            assertEquals("conn POST <x/> done", call(true, a -> a.postData(url, "<x/>")));
            assertEquals("conn done", call(false, a -> a.callUrl(url)));
            assertEquals("conn done", call(false, a -> a.postData(url, "<x/>")));
            assertEquals(3, hits[0]);
        } finally {
            s.stop(0);
        }
        // After the server stops, each call ends in error without done. callUrl reaches
        // onConnection before failing, while both postData forms fail before it.
        assertEquals("conn error", call(true, a -> a.callUrl(url)));
        assertEquals("error", call(true, a -> a.postData(url, new HashMap<>())));
        assertEquals("error", call(true, a -> a.postData(url, "<x/>")));
        // The text is 1023 ASCII bytes followed by a two-byte UTF-8 character that crosses the
        // 1024-byte mark. getString must still return it unbroken, followed by the space the
        // callback adds.
        String big = "a".repeat(1023) + "\u00e9";
        assertEquals(big + " ", call(true, a -> a.onResponseReceived(new java.io.ByteArrayInputStream(big.getBytes(UTF_8)))));
    }

    @Test
    public void notificationDisplaysAndIsReplaced() {
        Intent open = new Intent("open");
        Uri sound = Uri.parse("content://s/1");
        // The title, text, content intent, icon, one action and sound must all reach the posted
        // notification, and both pending intents must be immutable.
        NotificationHelper.display(app, "s", "T", "M", 0, open, R.drawable.all,
                new ArrayList<>(List.of(new NotificationAction(R.drawable.all, "Go", app, open))), sound);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.all, n.getSmallIcon().getResId());
        assertEquals("open", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals("Go", n.actions[0].title);
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.actions[0].actionIntent).isImmutable());
        assertEquals(sound, n.sound);
        // A second display with the same s and 0 arguments replaces the first, so one notification
        // remains. This call also accepts null text, intent, actions and sound.
        NotificationHelper.display(app, "s", "T2", null, 0, null, R.drawable.all, null, null);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("T2", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void logHelperTextReachesLog() {
        // Log.i takes a supplier, and its text must reach the platform log under Log.tag.
        Log.i(() -> "hello");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> Log.tag.equals(l.tag) && "hello".equals(l.msg)));
    }
}
