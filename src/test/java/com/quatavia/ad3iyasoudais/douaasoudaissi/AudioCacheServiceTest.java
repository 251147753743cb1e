/*
 * Tests the audio cache service under Robolectric against a local HTTP server that sends a fixed
 * 200000-byte body to every request, with status 404 for paths containing "missing" and an HTML
 * content type for paths ending in ".html". Each test drives the service through start, which
 * sends an action intent to onStartCommand and then calls run. run hands every service intent the
 * app started to a freshly built IntentService and idles the main looper so that local broadcasts
 * arrive. A receiver records those broadcasts in arrival order, and actions and await read them
 * back by their short names. setUp registers the receiver and starts the server before it builds
 * the service.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared root of the action, extra and broadcast names; start builds "…AudioCache.action."
     * plus the action and "…extra." plus each extra name from it.
     */
    static final String PREFIX = "com.quatavia.ad3iyasoudais.douaasoudaissi.";
    static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
    /**
     * Body of every response; its length is sent as the Content-Length, and the download test
     * compares the cached file with it byte for byte.
     */
    static final byte[] SONG = new byte[200000];

    Application app;
    AudioCacheService service;
    HttpServer server;
    String url;
    /**
     * Filled on the main looper as idle() delivers broadcasts, so it holds nothing until run or
     * await idles; tests clear it between phases.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these suffixes are recorded, so a broadcast with any other action never shows up in
        // actions() or await.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Port 0 lets the system choose a free port, so url is built from the bound address only
        // after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; a "missing" path still sends the full body, only with
        // status 404.
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // create() runs onCreate only; nothing reaches onStartCommand until a test calls start.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The service is destroyed directly because the controller that built it is not kept.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Starts the service with an action and extra name/value pairs, then does Android's part. */
    Intent start(String action, Object... extras) {
        // Extras come in name/value pairs, so an odd count throws on extras[i + 1];
        // start("DOWNLOAD", "FROM_URI", u) gives the extra "…extra.FROM_URI" set to u.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            String name = PREFIX + "extra." + extras[i];
            // Values are sorted by type: Boolean and PendingIntent keep their types, and anything
            // else is cast to String, which throws for other types.
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof PendingIntent) {
                intent.putExtra(name, (PendingIntent) extras[i + 1]);
            } else {
                intent.putExtra(name, (String) extras[i + 1]);
            }
        }
        // Every action is expected to return START_NOT_STICKY; the start id is always 1.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        // Running before returning means work and broadcasts caused by the command are done when
        // the test checks them.
        run();
        return intent;
    }

    /** Hands every service intent the app started to that service and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    void run() {
        // Idling first delivers what the command posted before any started service is handled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // getNextStartedService removes the intent it returns, and a handled intent may start
        // another, so the loop goes on until none is left.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
                // The whole IntentService lifecycle runs on the test thread, so the intent is
                // fully handled when this line returns.
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers its broadcasts before the next one runs, which
            // keeps the recorded order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a broadcast that comes back from a background task. */
    Intent await(String action) throws InterruptedException {
        // 250 tries at 20 ms each wait about five seconds; on timeout null is returned, and a
        // caller that reads an extra from it gets a NullPointerException.
        for (int i = 0; i < 250; i++) {
            for (Intent intent : broadcasts) {
                if ((BROADCAST + action).equals(intent.getAction())) {
                    return intent;
                }
            }
            // Sleeping gives a background thread time to finish, and idling delivers whatever it
            // posted to the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /**
     * Strips the broadcast root, so "…AudioCache.broadcast.SAVED" becomes "SAVED", letting tests
     * compare the list as text such as "[LOADED, LOADED]".
     */
    List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().replace(BROADCAST, ""));
        }
        return actions;
    }

    /**
     * Returns the path the service reports for the URL whether or not the download worked, so
     * error tests can check that no file exists there.
     */
    String download(String name) {
        start("DOWNLOAD", "FROM_URI", url + name);
        return service.getItemPath(url + name);
    }

    @Test
    public void startAndBindGiveTheService() {
        start("START");
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        assertSame(service, binder.getService());
    }

    @Test
    public void savedCacheIsLoadedWhenSelected() {
        // Changing an item after selecting a cache sends a STATUS_CHANGE broadcast whose STATUS
        // extra carries the new state.
        service.selectCache("saved.cache", false);
        service.setItemSizeAndState("key", 42, CacheItem.CacheState.DOWNLOADED);
        run();
        assertEquals("DOWNLOADED", broadcasts.get(0).getStringExtra(PREFIX + "extra.STATUS"));
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(actions().contains("SAVED"));
        assertTrue(app.getFileStreamPath("saved.cache").exists());

        // Null is registered for the name so the new service cannot reuse the map in memory and
        // has to read the saved file.
        AudioCacheService.registerCache("saved.cache", null);
        service.onDestroy();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        broadcasts.clear();
        service.selectCache("saved.cache", false);
        run();
        // A load from a file sends LOADED alone, with no status change for each item it restores.
        assertEquals("[LOADED]", actions().toString());
        assertEquals(42, service.getItem("key").size);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("key").state);
        assertNotNull(AudioCacheService.getCache("saved.cache"));
    }

    @Test
    public void anotherCacheFileLoadsEachTimeItIsAsked() {
        service.selectCache("other.cache", false);
        service.setItemState("key", CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE");
        service.selectCache("current.cache", false);
        run();
        broadcasts.clear();
        // Each LOAD_CACHE reads the file again and broadcasts LOADED, while the loaded map stays
        // apart from the current cache, which lacks "key".
        start("LOAD_CACHE", "FILENAME", "other.cache");
        start("LOAD_CACHE", "FILENAME", "other.cache");
        assertEquals("[LOADED, LOADED]", actions().toString());
        assertTrue(AudioCacheService.getCache("other.cache").hasItem("key"));
        assertFalse(service.hasItem("key"));
    }

    @Test
    public void loadingAMissingOrBrokenCacheFileIsAnError() throws Exception {
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        assertEquals("[ERROR]", actions().toString());
        // A truncated JSON array makes the read fail, so it ends in ERROR just like a missing
        // file.
        Files.write(app.getFileStreamPath("broken.cache").toPath(), "[{".getBytes());
        start("LOAD_CACHE", "FILENAME", "broken.cache");
        assertEquals("[ERROR, ERROR]", actions().toString());
    }

    @Test
    public void onlyAChangedCacheIsSavedAndNoFilenameMeansTheCurrentOne() {
        service.selectCache("current.cache", false);
        run();
        // Nothing has changed since the cache was selected, so ONLY_IF_CHANGED leads to no SAVED
        // broadcast.
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertFalse(actions().contains("SAVED"));
        service.setItemState("key", CacheItem.CacheState.QUEUED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertTrue(actions().contains("SAVED"));

        AudioCacheService.registerCache("current.cache", null);
        broadcasts.clear();
        // Without FILENAME the load uses the current cache file, and the item saved above comes
        // back.
        start("LOAD_CACHE");
        assertEquals("[LOADED]", actions().toString());
        assertTrue(service.hasItem("key"));
    }

    @Test
    public void downloaderReportsFailuresAndCancelsWhenStopped() throws Exception {
        download("missing.mp3");
        assertTrue(actions().contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url + "missing.mp3").state);

        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch stopped = new java.util.concurrent.CountDownLatch(1);
        // The slow handler sends 1000 bytes, signals started and then blocks until stopped, so the
        // downloader can be stopped mid-transfer.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                started.countDown();
                stopped.await();
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped.
                throw new java.io.IOException(e);
            }
        });
        assertTrue(service.download(url + "slow.mp3", false, false, null));
        assertTrue(service.requestDownload(url + "slow.mp3"));
        // Exactly one service intent follows the two calls; it is taken here instead of through
        // run so that the downloader can run on its own thread.
        Intent request = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The transfer runs on a second thread so the test thread can call onDestroy while the
        // server is blocked.
        Thread thread = new Thread(() -> downloader.onHandleIntent(request));
        thread.start();
        started.await();
        // onDestroy comes after the first 1000 bytes; the server is released afterwards, join
        // waits for the download to finish, and idle delivers its result, which must be CANCELLED
        // with no file left.
        downloader.onDestroy();
        stopped.countDown();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url + "slow.mp3").state);
        assertFalse(new File(service.getItemPath(url + "slow.mp3")).exists());
    }

    @Test
    public void mapKeepsItsItemsConsistent() {
        final List<String> changes = new ArrayList<String>();
        // The map holds at most two items, which the eviction at the end of this test relies on.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setState("a", CacheItem.CacheState.QUEUED);
        // Setting the same QUEUED state again with a size adds no second status change.
        map.setSizeAndState("a", 5, CacheItem.CacheState.QUEUED);
        assertEquals("[a QUEUED]", changes.toString());
        // The file name is the last path segment with the query dropped.
        assertEquals("song.mp3", map.createFileName("http://host/dir/song.mp3?x=1"));
        assertFalse(map.getItem("unknown").cached);
        // An item not in the map gives an empty path.
        assertEquals("", map.getPath("a"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setSize("a", 7);
        other.setCached("b", true);
        map.merge(other);
        assertEquals(7, map.getItem("a").size);
        assertTrue(map.isCached("b"));
        // A third item added to the full map of "a" and "b" removes "a", which was added first.
        map.setCached("c", true);
        assertFalse(map.hasItem("a"));
    }

    @Test
    public void downloadFetchesTheFileOnceAndSavesTheCache() throws Exception {
        service.selectCache("download.cache", false);
        run();
        broadcasts.clear();
        // The autoplay intent goes out as an app broadcast, not a local one, which is why the
        // check below reads getBroadcastIntents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", "FROM_URI", url + "song.mp3", "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);

        String path = service.getItemPath(url + "song.mp3");
        // The file is stored in the cache directory and named after the last segment of the URL.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url + "song.mp3"));
        assertTrue(actions().containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        broadcasts.clear();
        // A second request for a cached URL reports ALREADY_IN_CACHE, starts no downloader and
        // stops the foreground state.
        start("DOWNLOAD", "FROM_URI", url + "song.mp3");
        assertTrue(actions().contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndLeavesNoFile() {
        String path = download("page.html");
        assertTrue(actions().contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url + "page.html").state);
        // An HTML answer counts as a failure, and neither the file nor its ".part" file stays
        // behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
        service.selectCache("first.cache", false);
        // The download is queued while first.cache is selected; the cache switch happens before
        // run, yet the result goes to first.cache and not the current cache.
        service.download(url + "other.mp3", false, false, null);
        service.selectCache("second.cache", false);
        run();
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(service.isCached(url + "other.mp3"));
        assertTrue(AudioCacheLoader.read(app, "first.cache").isCached(url + "other.mp3"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String path = download("gone.mp3");
        start("DELETE", "FROM_URI", url + "gone.mp3");
        // Deletion reports from a background task, so await polls for DELETED, whose TO_PATH extra
        // is the removed file.
        assertEquals(path, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url + "gone.mp3"));
    }

    @Test
    public void mergeTakesInTheOldCacheFileAndDeletesIt() throws Exception {
        service.selectCache("old.cache", false);
        service.setItemState("old", CacheItem.CacheState.DOWNLOADED);
        start("SAVE_CACHE");
        service.selectCache("current.cache", false);
        service.setItemState("new", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerCache("old.cache", null);
        run();
        broadcasts.clear();

        // The loader is started directly with MERGE_AND_DELETE, which start cannot send because it
        // only targets AudioCacheService.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(PREFIX + "extra.FILENAME", "old.cache")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        run();
        assertTrue(actions().contains("LOADED"));
        assertTrue(service.hasItem("old") && service.hasItem("new"));
        assertTrue(AudioCacheService.getCache("current.cache").hasItem("old"));
        assertNull(AudioCacheService.getCache("old.cache"));
        // The old file is deleted on another thread, so the check polls for up to about five
        // seconds.
        for (int i = 0; i < 250 && app.getFileStreamPath("old.cache").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void cachePastItsSizeDeletesTheOldestFile() throws Exception {
        String path = download("oldest.mp3");
        // Adding as many new keys as the default size pushes the count one past the limit, so the
        // first downloaded item is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemState("key" + i, CacheItem.CacheState.QUEUED);
        }
        assertEquals(path, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(url + "oldest.mp3"));
    }
}
