/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and shares the result through a static current playlist. Each step records a PlaylistStatus in a
 * volatile field and also writes it to SharedPreferences, so the static isX helpers can read
 * progress without a service instance. Results go out as local broadcasts that carry the status
 * name, file name or playlist id. Load reads a file through PlaylistLoader and can reject it as
 * too old. Expand builds a new playlist from the current one plus four string-array resources and
 * can save it. Cancel requests are handled in onStartCommand on the main thread, so they reach a
 * loader or expander that is already running.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in an IntentService thread.
 * Broadcasts the results to all interested parties.
 *
 */
public class PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.quatavia.ad3iyasoudais.douaasoudaissi.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so it is kept across service instances. It is set by a successful load or expand, or
     * by setCurrentPlaylist, and it is read by expand and save.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status so that sendError and onDestroy can read it without going
     * through preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
     * is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Creates the intent that makes this service load a playlist.
     *
     * @param context The calling context.
     * @param filename The playlist file to load.
     * @return The intent to start this service for playlist loading.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The intent names this class explicitly, and onHandleIntent picks the branch by its
        // action.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Without this extra, onHandleIntent would fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns a playlist only when the load completes, is not cancelled and passes the age check;
     * it then sets FRESH and notifies AudioService. On cancel or an incomplete load it returns
     * null and leaves the status as it was. A stale, missing or unreadable file also returns null,
     * with STALE, NOT_FOUND or ERROR_LOADING set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // request began rather than from when reading finished.
                final long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.state != Playlist.PlaylistLoader.LoaderState.COMPLETE) {
                    return playlist;
                }
                final long age = start - loader.timestamp;
                // Example: a limit of one day and a timestamp two days before start gives an age
                // above the limit, so STALE. A timestamp after start gives a negative age and is
                // also STALE. A limit of 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException notFoundEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences("com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager", Context.MODE_PRIVATE);
        if ( (prefs != null) && (prefs.contains("STATUS")) ) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Removes the trailing action name and keeps the part of ACTION_LOAD that all four action
        // strings share, ending at "PlaylistManager.".
        return ACTION_LOAD.replace("action.LOAD", "");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given (current) playlist to the given playlist file.
     *
     * @param playlist The currently loaded playlist.
     * @param filename The playlist file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty file name counts as a save failure: ERROR_SAVING
        // plus an error broadcast.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING); sendError(filename, null); return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is replaced by one that wraps the playlist to write. onDestroy does not
        // cancel the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // The saved broadcast goes out only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED); sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING); sendError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored copy are updated together, so the static helpers and the
        // broadcasts report the same state.
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences("com.quatavia.ad3iyasoudais.douaasoudaissi.Audioplayer_1606406465_cc29e8451a.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the worker thread waits until the value is
                // stored and a readStatus that follows sees it.
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; the file name
     * and playlist id are added only when given.
     */
    private void sendError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (id != null)  {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
            return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so any component with a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return ( (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return ( (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast here goes through it and stays
        // inside the app.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load that is pending or active is marked cancelled unless a save is in progress. An
        // expander that has started or is running is also cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ( (loader != null) && ( (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.ACTIVE) ) ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( (expander != null) && ( (expander.state == Playlist.PlaylistExpander.ExpanderState.STARTED) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // This is run on its own thread, so sequentially (multiple requests are queued up)
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the sender set no age limit, playlists older than one day are rejected.
                final long maxAgePlaylistMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ( (filename == null) || ("".equals(filename)) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgePlaylistMillisecs);
                // A cancel flag, or a cancelled loader or expander, turns the request into
                // CANCELLED_LOADING even when a playlist was returned.
                if ( (cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                // The status sent here says why: STALE, NOT_FOUND or ERROR_LOADING, or still
                // LOADING when the loader did not complete.
                if (playlist == null) {
                    Intent intentFailure = new Intent();
                    intentFailure.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentFailure.addCategory(Intent.CATEGORY_DEFAULT);
                    intentFailure.putExtra(EXTRA_STATUS, status.name());
                    intentFailure.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentFailure);
                    return;
                }
                if (playlist != null) {
                    Intent intentSuccess = new Intent();
                    intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    intentSuccess.putExtra(EXTRA_FILENAME, filename);
                    intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentSuccess);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding always starts from the current playlist; with none loaded the request
                // ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                // Each resource id defaults to 0 when its extra is missing. getStringArray would
                // then throw Resources.NotFoundException, which is not caught here.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty check. In that case savePlaylist later rejects
                // it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final Playlist expandedPlaylist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander reuses the id and key of the current playlist, and the next
                        // lines copy over its title, description, type and category.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.key);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = playlist.title; expander.description = playlist.description; expander.type = playlist.type; expander.category = playlist.category;
                            // The four arrays are passed as parallel lists of file, title,
                            // description and track type for each entry.
                            expandedPlaylist = expander.withEntries(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
                // This check comes after build, so a cancel that arrives during expansion discards
                // the result.
                if ( (expander != null) && (expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                // On success: EXPANDED is set, AudioService is told, the current playlist is
                // replaced, and the id is broadcast. An optional save then moves the status on to
                // SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here, before savePlaylist checks its arguments, and set again
                // inside it.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work that
        // onHandleIntent is still busy with.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then runs and cancels any loader or expander
            // still in progress.
            stopSelf();
        }
        // The cancel intent is still passed to the parent, so it is queued like the others.
        return super.onStartCommand(intent, flags, startId);
    }
}
