/*
 * Tests PlaylistManager's save, load, expand and cancel requests, using a receiver that records
 * broadcasts. setUp registers that receiver for the five playlist broadcast actions and makes a
 * one-track playlist current. handle runs one intent through a new IntentService, idles the main
 * looper so the local broadcasts arrive, and returns the last broadcast's suffix together with
 * readStatus. describe turns a playlist into one string, so two playlists can be compared by
 * content.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are built from the package name, while action names come from getActionPrefix.
     */
    static final String EXTRA = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.";

    Application app;
    /**
     * JUnit makes a new instance for each test, so the list starts empty and grows through the
     * test; index 0 is the first broadcast of that test.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The current playlist is held through static methods and carries over between tests
        // unless it is reset, so each test starts from the same playlist.
        PlaylistManager.setCurrentPlaylist(playlist());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "key");
        expander.title = "title";
        expander.description = "description";
        expander.type = "type";
        expander.category = "category";
        // One track: file a.mp3, title A, description "first", type audio.
        return expander.withEntries(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build();
    }

    static Intent intent(String action) {
        // For example, intent("SAVE") gives getActionPrefix() + "action.SAVE".
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action);
    }

    /** Runs the manager on the intent and gives the result's action and status. */
    String handle(Intent intent) {
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the latest broadcast. This throws if no broadcast arrived at all.
        Intent result = broadcasts.get(broadcasts.size() - 1);
        // Strips everything up to and including "broadcast.", so an action ending in
        // "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED", and the status is appended, giving
        // "PLAYLIST_SAVED SAVED".
        return result.getAction().replaceAll(".*broadcast\\.", "") + " "
                + PlaylistManager.readStatus(app);
    }

    static String describe(Playlist playlist) {
        // Fields are joined with no separator, and each track starts with '|'. For example,
        // playlist() gives "idkeytitledescriptiontypecategory|a.mp3Afirstaudio".
        StringBuilder text = new StringBuilder(playlist.id + playlist.key + playlist.title + playlist.description + playlist.type + playlist.category);
        for (Playlist.Track track : playlist.tracks) {
            text.append('|').append(track.file).append(track.title).append(track.description).append(track.trackType);
        }
        return text.toString();
    }

    @Test
    public void savedPlaylistLoadsBack() {
        String saved = describe(PlaylistManager.getCurrentPlaylist());
        assertEquals("PLAYLIST_SAVED SAVED", handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        // Clearing the playlist means the equality checked after loading can only come from the
        // file.
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals("PLAYLIST_LOADED FRESH", handle(PlaylistManager.newLoadIntent(app, "list.json")));
        assertEquals(saved, describe(PlaylistManager.getCurrentPlaylist()));
        // Loading hands the same object to AudioService, not a copy.
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void missingPlaylistIsNotFound() {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(PlaylistManager.newLoadIntent(app, "none.json")));
    }

    @Test
    public void playlistOlderThanTheLimitIsStale() throws InterruptedException {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The 20 ms sleep makes the file older than the 10 ms limit used next. Without a limit,
        // the same file still loads as FRESH.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("PLAYLIST_LOADED FRESH", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")));
    }

    @Test
    public void expandingTakesTheTracksFromTheArraysAndSavesThem() {
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The last broadcast comes from the save that SAVE_AFTER_EXPANDING triggers, and the
        // expand broadcast comes before it.
        assertEquals("PLAYLIST_SAVED SAVED", handle(expand));
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replaceAll(".*broadcast\\.", ""));
        // The playlist's own fields stay as setUp made them, while the single a.mp3 track is
        // replaced by the two tracks from the resource arrays.
        String expanded = "idkeytitledescriptiontypecategory|track01.mp3Track 1The first trackaudio|track02.mp3Track 2The second trackaudio";
        assertEquals(expanded, describe(PlaylistManager.getCurrentPlaylist()));
        assertEquals(expanded, describe(AudioService.playlist));

        PlaylistManager.setCurrentPlaylist(null);
        // Loading the file back gives the same content, which shows the expanded playlist was
        // written to it.
        handle(PlaylistManager.newLoadIntent(app, "expanded.json"));
        assertEquals(expanded, describe(PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() {
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", handle(intent("EXPAND")));
    }

    @Test
    public void cancelBeforeALoadCancelsIt() {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json"));
        // The service is built without handleIntent, so onStartCommand and onHandleIntent can be
        // called separately and in a chosen order.
        PlaylistManager manager =
                Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // The cancel request arrives before the load is handled. The test expects it to cancel
        // both the load and the expand that follows.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(PlaylistManager.newLoadIntent(app, "list.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(app));
        manager.onHandleIntent(intent("EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
    }

    @Test
    public void requestsThatCannotBeDoneAreErrors() throws Exception {
        // A load with no filename is reported through the ERROR broadcast.
        assertEquals("ERROR ERROR_LOADING", handle(intent("LOAD")));
        // A file containing only "{" cannot be parsed. Loading it gives PLAYLIST_NOT_LOADED with
        // status ERROR_LOADING, not the ERROR broadcast.
        FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{".getBytes());
        out.close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json")));
        // A save fails both without a filename and, as the next request shows, when there is no
        // current playlist. A failed save leaves the current playlist null.
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE")));
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_SAVING", handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.json")));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
