/*
 * Runs the app's audio cache and playlist manager inside Robolectric and prints what they report.
 * A local receiver, registered first, prints every cache and playlist broadcast. The cache service
 * is reached through its binder, so its methods can be called directly. Playlist requests go
 * through startService. After each step, runServices works through every service intent that is
 * waiting, then idles the main looper so that posted broadcasts reach the receiver.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app with Robolectric as its host: the audio cache selects a cache file, downloads the
 * item at -Durl=... and saves the cache; the playlist manager saves, loads and expands a playlist.
 * Every service intent the app starts is handed to that service, and every local broadcast that
 * comes back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Action and extra names are this prefix plus a suffix, for example PREFIX +
     * "AudioCache.action.DOWNLOAD".
     */
    static final String PREFIX = "com.quatavia.ad3iyasoudais.douaasoudaissi.";
    static final String PLAYLIST_EXTRA = PREFIX + "PlaylistManager.extra.";

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        // The receiver is registered before any request is made, so broadcasts from the first
        // selectCache call are printed too.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);

        // The cast assumes onBind returns a ServiceBinder. getService then gives the running
        // service instance, whose methods are called directly rather than through intents.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class)
                .create().bind().get().onBind(new Intent(app, AudioCacheService.class))).getService();
        cache.selectCache("example.cache", false);
        // Delivers any service intents and broadcasts that selectCache left waiting.
        runServices();
        String url = System.getProperty("url");
        if (url != null) {
            // The download intent goes straight to onStartCommand, with flags 0 and start id 1,
            // just as Android passes a start request. The next runServices handles whatever that
            // call starts or posts.
            cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
            runServices();
            System.out.println("downloaded " + url + " is cached: " + cache.isCached(url) + ", at " + cache.getItemPath(url));
        } else {
            System.out.println("no -Durl=... given: nothing downloaded");
        }
        // The cache is saved whether or not a URL was given.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runServices();

        // A playlist with id and key "example" and no entries becomes current, so the save below
        // has something to write.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("example", "example");
        expander.title = "Example";
        PlaylistManager.setCurrentPlaylist(expander.build());
        // Save, load the same file back, then expand from four string-array resources. Each
        // request finishes before the next one starts, because playlists runs the services each
        // time.
        playlists(new Intent(PlaylistManager.ACTION_SAVE).putExtra(PLAYLIST_EXTRA + "FILENAME", "example.json"));
        playlists(PlaylistManager.newLoadIntent(app, "example.json"));
        playlists(new Intent(PlaylistManager.ACTION_EXPAND)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        System.out.println("playlist tracks: " + PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    void playlists(Intent intent) throws ClassNotFoundException {
        // Setting the class gives the intent a component, which runServices needs in order to find
        // the service class by name.
        intent.setClass(app, PlaylistManager.class);
        app.startService(intent);
        runServices();
    }

    /** Android's part: each service intent goes to its service, then the main looper runs. */
    @SuppressWarnings("unchecked")
    void runServices() throws ClassNotFoundException {
        // The first idle delivers broadcasts that were posted before any service intent is
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Each call removes one started intent from the queue. Intents started while a service
        // handles its own intent are also picked up, and the loop ends when the queue is empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // handleIntent runs the service's onHandleIntent on this thread, so the work is
            // finished before the looper idles.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
