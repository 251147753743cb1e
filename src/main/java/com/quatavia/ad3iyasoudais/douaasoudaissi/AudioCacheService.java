/*
 * Runs an Android service that owns the selected audio cache map, starts download, save, load and
 * update work in separate services, and turns their local broadcasts into its own AudioCache
 * broadcasts. Caches are kept in a static map keyed by cache filename. startSaver and selectCache
 * register a cache there before the helper services start, and the loader handlers look it up
 * again through getCache. Each download raises foregroundCount and keeps a foreground notification
 * up; completion, cancel and error broadcasts lower it, and at zero the service saves changes and
 * leaves the foreground. Unsaved changes are found by comparing lastChangeTime, stamped on each
 * status change, with lastSaveTime, stamped when a save succeeds.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheManager getters and setters delegate to currentCache. Each one returns an empty
 * value or does nothing when currentCache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Static, so registered caches outlive one service instance and stay reachable by filename
     * through getCache. registerCache creates it on the first call with a non-empty key, so
     * getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches = null;

    LocalBroadcastManager broadcastManager;
    /**
     * The map that every item getter, setter, download and delete works on. onCreate creates it
     * fresh, selectCache and a merging LOADED broadcast replace it, and onDestroy sets it to null.
     */
    AudioCacheMap currentCache = null;
    /**
     * Name of the current cache, empty until selectCache runs. It is the fallback file for
     * SAVE_CACHE and LOAD_CACHE and the name saveIfChanged saves under. It is also put as a tag on
     * each download, so the downloader's broadcasts can be matched back to this cache.
     */
    String currentFilename = "";

    /**
     * Optional extra observer that statusListener calls after the status broadcast has gone out;
     * skipped when null.
     */
    private StatusListener listener = null;

    // Downloader
    private Set<String> pendingDownloads = null;
    /**
     * Registered in onCreate, then unregistered and nulled in onDestroy; the null check in
     * onCreate prevents a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver = null;

    // Saver and loader
    private long lastChangeTime = 0;
    /**
     * Decides hasUnsavedChanges together with lastChangeTime. It is stamped only when the saver
     * reports SAVED for the file being saved, so a cancelled or failed save leaves the changes
     * unsaved. Example: a change at 1000 ms and SAVED at 1500 ms leave nothing unsaved; a further
     * change at 1600 ms makes the cache unsaved again.
     */
    private long lastSaveTime = 0;
    /**
     * File a save is running for, or empty when none. startSaver will not start a second save for
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    /**
     * File a load is running for, or empty when none. loadCache skips a second load of the same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR handlers act only for this name.
     */
    private String loadingFilename = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;

    // Updater
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    // Cache to load once saving has finished
    private String pendingFilename = "";

    // Progress notification
    private NotificationCompat.Builder notificationBuilder = null;
    private NotificationManager notificationManager = null;
    /**
     * Counts outstanding downloads that hold the service in the foreground. download() adds one
     * per download that it starts. Each completion, cancel or error for the current
     * cache or a pending key takes one away. Only when it reaches zero are changes saved and the
     * notification removed. It is clamped so it never goes below zero.
     */
    private int foregroundCount = 0;

    /**
     * Each call adds one to the counter and posts under the same notification id, so repeated
     * calls replace one notification instead of stacking new ones. Each call needs a matching
     * decrement, from a completion, cancel or error path or from download() itself, or the
     * notification stays.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handed to each AudioCacheMap this service creates or selects. A deletion done by the map
     * becomes a DELETED broadcast, or an ERROR broadcast whose message contains the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Any status change stamps lastChangeTime, so it counts as unsaved and is written by the next
     * saveIfChanged. The local broadcast is sent before the optional listener is told.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatusChange(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size argument for each new AudioCacheMap that onCreate and selectCache create.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty key is ignored. A non-null cache replaces any entry under the key, and a
     * null cache removes it, so registerCache("a", null) unregisters "a". The map is created on
     * first use, even when the call is a removal.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key never registered, and before any cache has
     * been registered.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        }

        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Builds the notification channel, a default cache and the four local receivers. Each receiver
     * is registered only while its field is still null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The id "audio_cache" has to match the one used in
        // buildNotificationBuilder, or the download notification has no channel to post to. Low
        // importance with no lights, vibration, badge or lock-screen display keeps it quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh instance has no cache yet, so it gets an empty default map that is not
        // registered under any filename. selectCache replaces it later.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // Set outside the if, so a map that already existed also reports its status changes here.
        currentCache.statusListener = statusListener;

        // Listens for the five FileDownloader actions through LocalBroadcastManager, so only
        // broadcasts sent inside this process arrive.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Reset to empty so that no save counts as running. loadingFilename is reset the
                // same way below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        // Gets the replies of the AudioCacheUpdater runs that the download receiver starts for
        // downloads tagged with another cache's name.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late helper broadcast reaches a cache that is about
     * to be detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this before saveIfChanged matters. If a save of currentFilename were still
            // marked as running, startSaver would skip the final save.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a last save of currentFilename when there are unsaved changes. The saver receiver
        // is already unregistered, so this instance does not handle that save's SAVED broadcast.
        saveIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // cleared to stop it calling into this instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. An action with no branch body, or one not listed, leaves
     * the state as it is. Delivering it still creates the service if it was not running.
     * START_NOT_STICKY means the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.START")) {
        } else if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaver ignores the empty name and nothing happens.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // When ONLY_IF_CHANGED is absent or false the save runs regardless. When it is true,
            // the save runs only if a change is newer than the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");

            // Same fallback as for saving; loadCache ignores an empty result.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.DOWNLOAD")) {
            // FROM_URI serves both as the cache key and as the download source. When
            // AUTOPLAY_INTENT is absent, null is passed on.
            String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY_INTENT");

            download(sourcePath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.action.DELETE")) {
            String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");
            // The boolean result is dropped; clients learn the outcome from the DELETED or ERROR
            // broadcasts.
            deleteItem(sourcePath);
        }

        return START_NOT_STICKY;
    }

    /**
     * The state is sent as its enum name, so receivers rebuild it with CacheState.valueOf; FILE
     * carries the item key.
     */
    void broadcastStatusChange(String filename, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.STATUS", state.name());
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the next two broadcasts share one layout: FROM_URI holds the item key and TO_PATH
     * the file path.
     */
    void broadcastDownloaded(String sourcePath, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI", sourcePath);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String sourcePath, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI", sourcePath);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by download(), when an existing file is reused instead of downloaded.
     */
    private void broadcastAlreadyInCache(String sourcePath, String targetPath) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI", sourcePath);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH", targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the current cache, another requested cache, or a merge-and-delete load has
     * finished.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a cancelled save and for a cancelled load, and carries the cache filename.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message: FILE is an empty string and no ERROR_MESSAGE extra is added.
     * Listeners receive both this and broadcastErrorMessage on the same action.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The builder is created once and then reused. Values set on it persist between builds, so the
     * PROGRESS handler and download() each set the fields they change; download() resets only the
     * content text.
     */
    private NotificationCompat.Builder buildNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use. Because it is a set, adding the same key twice keeps one
     * entry. The handlers set the field back to null when they remove the last key.
     */
    private void addPendingDownload(String sourcePath) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(sourcePath);
    }

    /**
     * True only for a non-null key that download() or a DOWNLOADING broadcast added and that no
     * completion, cancel or error has removed yet.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the last save
     * counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves currentCache, whatever name is given, so saving under another name stores the
     * current items in that file.
     */
    void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Skips null or empty names, a null cache, and a name already being saved. Example: while "a"
     * is saving, a second "a" is dropped, but "b" starts and becomes savingFilename, so the later
     * result for "a" no longer matches. The cache is registered first, so getCache(filename)
     * returns it by the time the saver service is started.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME", filename);

            savingFilename = filename;

            // ContextCompat.startForegroundService starts a foreground service on Android O and
            // later, and uses plain startService on older versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves under currentFilename. When that is empty, startSaver drops the request and the
     * changes stay unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Drops null or empty names and a name that is already loading. The loader is started with
     * plain startService. A deferred pendingFilename for the same name is cleared, because that
     * load is now running.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * If a cache is registered under the name, it gets this service's listeners. When asked, and
     * when it is a different object, the old current map is merged into it, and it becomes
     * current. If nothing is registered, an empty map is registered under the name, becomes
     * current at once, and a load is started. When the loader reports LOADED for currentFilename,
     * the handler calls selectCache(filename, true) again. That call takes the map registered at
     * that point and merges the interim map into it if they differ.
     */
    void selectCache(String filename, boolean copyOldValues) {
        AudioCacheMap cache = getCache(filename);

        if (cache != null) {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (copyOldValues && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        } else {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;

            registerCache(filename, currentCache);

            loadCache(filename);
        }

        currentFilename = filename;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }

        return "";
    }

    /**
     * The setters below change the item in currentCache and do nothing when there is no current
     * map.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(key, flag);
        }
    }

    public final void setItemSize(String key, int size) {
        if (currentCache != null) {
            currentCache.setSize(key, size);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setItemSizeAndState(String key, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(key, size, state);
        }
    }

    /**
     * This returns true at once for a key already pending, without another notification or counter
     * increment. Otherwise the foreground notification is shown first, and released again unless a
     * download was started. It returns false for a null cache, an empty key, or no network when the
     * item must be fetched.
     */
    public final boolean download(String sourcePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(sourcePath)) {
            return true;
        }

        // The notification is shown and counted before the checks below. The block at the end
        // gives the count back when no download was started, so each path past the pending check
        // leaves the counter balanced.
        showForeground(buildNotificationBuilder()
                .setContentText("")
                .build());

        boolean success = false;

        if (currentCache != null && sourcePath != null && sourcePath.length() > 0) {
            String filename;

            // Reuse is tried only without overwrite and only when the map marks the key as cached.
            // If the recorded file has vanished from disk, success stays false and the code falls
            // through to a fresh download. Example: a cached key whose file exists gives READY, an
            // ALREADY_IN_CACHE broadcast and true, with no network use.
            if (!overwrite && currentCache.isCached(sourcePath)) {
                filename = currentCache.getPath(sourcePath);

                File existingFile = new File(filename);

                success = existingFile.exists();

                if (success) {
                    currentCache.setState(sourcePath, CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(sourcePath, filename);
                }
            }

            if (!success) {
                // When NetworkUtil reports no network, the method returns false and does not
                // change the item's state.
                success = NetworkUtil.isAvailable();

                if (success) {
                    // Stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                    currentCache.setState(sourcePath, CacheItem.CacheState.QUEUED);

                    filename = currentCache.getDirectory();
                    File folder = new File(filename);
                    // Creates the cache directory and any missing parents before a target path
                    // inside it is handed out.
                    folder.mkdirs();

                    // The generated name is stored first, so getPath(sourcePath) below returns the
                    // full target path.
                    filename = currentCache.createFileName(sourcePath);

                    currentCache.setFileName(sourcePath, filename);

                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI", sourcePath);
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH", currentCache.getPath(sourcePath));
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache that was current when it started. If
                    // another cache is selected before it finishes, the receiver sees a different
                    // name and updates the tagged cache through AudioCacheUpdater.
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The caller's overwrite flag is used only for the reuse check above; the
                    // downloader is sent false.
                    intent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.OVERWRITE", false);

                    ArrayList<String> notAcceptedMimeTypes = new ArrayList<String>();
                    notAcceptedMimeTypes.add("text/html");

                    intent.putStringArrayListExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.UNACCEPTABLE_MIME_TYPES", notAcceptedMimeTypes);

                    startService(intent);

                    // Added after the downloader starts, so the isPending check below finds the
                    // key and keeps the hold.
                    addPendingDownload(sourcePath);
                }
            }
        }

        // No download was started, so the hold taken above is given back at once.
        if (!isPending(sourcePath)) {
            // Same release as in the broadcast handlers: the count never goes below zero, and at
            // zero the changes are saved and the notification is removed. Example: with one
            // download running the count is 1. A call for an already cached file raises it to 2
            // and drops it back to 1, so the notification stays.
            --foregroundCount;
            if (foregroundCount <= 0) {
                foregroundCount = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }

        return success;
    }

    /**
     * Plain download: a cached copy is reused if present, and there is no autoplay.
     */
    public final boolean requestDownload(String sourcePath) {
        return download(sourcePath, false, false, null);
    }

    /**
     * Returns true when there is a current map, a non-empty key, network as reported by
     * NetworkUtil, and the key is marked cached. FileDeleteTask removes the file later, and the
     * outcome arrives as a DELETED or ERROR broadcast. If the file is already missing, the flags
     * are reset at once and no broadcast is sent. An empty recorded path also returns true without
     * changing anything.
     */
    public final boolean deleteItem(String sourcePath) {
        final String key = sourcePath;
        boolean success = currentCache != null && sourcePath != null && sourcePath.length() > 0;

        if (success) {
            success = NetworkUtil.isAvailable();

            if (success) {
                success = currentCache.isCached(sourcePath);

                if (success) {
                    final String path = currentCache.getPath(sourcePath);

                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        boolean exists = file.exists();

                        if (exists) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        currentCache.setCached(key, false);
                                        currentCache.setState(key, CacheItem.CacheState.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });

                            task.execute(path);
                        } else {
                            currentCache.setCached(key, false);
                            currentCache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                }
            }
        }

        return success;
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }

        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }

        return false;
    }

    /**
     * Both this and getItemFileName return an empty string, not null, when there is no current
     * map.
     */
    public final String getItemPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }

        return "";
    }

    public final String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }

        return "";
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Each of the five actions is checked by its own if. Each acts only for a non-empty key that
     * either carries the current cache's name or is already an item of the current map. Only keys
     * tagged with the current cache, or present in pendingDownloads, release the foreground hold.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUDIO_CACHE_FILENAME");
            // False for untagged broadcasts and for downloads started while another cache was
            // current.
            boolean isCurrentCache = filename != null && filename.equals(currentFilename);

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");

                if (sourcePath != null && sourcePath.length() > 0 && (isCurrentCache || currentCache.hasItem(sourcePath))) {
                    String targetPath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH");

                    currentCache.setState(sourcePath, CacheItem.CacheState.DOWNLOADING);

                    // Marking the key as pending here also covers downloads this instance did not
                    // start, so a later download() for the same key returns at once.
                    addPendingDownload(sourcePath);

                    // Forwarded to clients as an AudioCache DOWNLOADING broadcast with the same
                    // key and path.
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI", sourcePath);
                    downloadingIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH", targetPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");

                if (sourcePath != null && sourcePath.length() > 0 && (isCurrentCache || currentCache.hasItem(sourcePath))) {
                    String targetPath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH");

                    currentCache.setCached(sourcePath, true);
                    currentCache.setState(sourcePath, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // ignored so that the completion handling still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the key is removed, because isPending returns false afterwards.
                    boolean removeForegroundCounter = isCurrentCache || isPending(sourcePath);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(sourcePath);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Broadcast before the hold is released, so it goes out even when the service
                    // then leaves the foreground.
                    AudioCacheService.this.broadcastDownloaded(sourcePath, targetPath);

                    if (removeForegroundCounter) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download tagged with another cache also updates that cache, even when the
                // block above already updated the current map because it held the same key. The
                // request goes to AudioCacheUpdater. AudioCacheUpdaterReceiver handles its SAVED,
                // CANCELLED or ERROR reply and releases the hold for pending keys.
                if (!isCurrentCache) {
                    // Update other cache
                    String targetPath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH");

                    if (filename != null && !filename.isEmpty() && sourcePath != null && !sourcePath.isEmpty() && targetPath != null && !targetPath.isEmpty()) {
                        Intent serviceIntent = new Intent("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras are copied across, including AUTOPLAY and
                            // AUTOPLAY_INTENT. Then the cache name, key and path are set under the
                            // updater's extra names.
                            serviceIntent.putExtras(intent.getExtras());
                        }

                        serviceIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUDIO_CACHE_FILENAME", filename);
                        serviceIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.KEY", sourcePath);
                        serviceIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.PATH", targetPath);

                        ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                    }
                }
            }

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");

                if (sourcePath != null && sourcePath.length() > 0 && (isCurrentCache || currentCache.hasItem(sourcePath))) {
                    // Missing byte counts default to 0. The casts to int keep only the low 32
                    // bits, so counts above Integer.MAX_VALUE do not reach the progress bar
                    // intact.
                    long progress = intent.getLongExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TOTAL_BYTES", 0);
                    String targetName = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH");

                    if (targetName == null) {
                        targetName = "";
                    }

                    // Keeps only the last path segment for display. Example: "/data/cache/a1.mp3"
                    // becomes "a1.mp3". A backslash is tried only when no slash is found, and a
                    // name with neither is shown whole.
                    if (targetName.length() > 0) {
                        int idx = targetName.lastIndexOf('/');

                        if (idx < 0) {
                            idx = targetName.lastIndexOf('\\');
                        }

                        if (idx >= 0) {
                            targetName = targetName.substring(idx + 1);
                        }
                    }

                    Notification notification = buildNotificationBuilder()
                            .setContentText(targetName)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // Posting under the same id as startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }

            }

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");

                if (sourcePath != null && sourcePath.length() > 0 && (isCurrentCache || currentCache.hasItem(sourcePath))) {
                    // The state is set for any matching key. The pending entry and the hold are
                    // released only for keys tagged with the current cache or already pending, as
                    // for DOWNLOADED.
                    currentCache.setState(sourcePath, CacheItem.CacheState.CANCELLED);

                    if (isCurrentCache || isPending(sourcePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourcePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");

                if (sourcePath != null && sourcePath.length() > 0 && (isCurrentCache || currentCache.hasItem(sourcePath))) {
                    // A non-empty ERROR_MESSAGE is forwarded without a FILE extra; otherwise
                    // broadcastError sends an empty FILE and no message.
                    currentCache.setState(sourcePath, CacheItem.CacheState.ERROR);

                    String message = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Released exactly as for CANCELLED.
                    if (isCurrentCache || isPending(sourcePath)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(sourcePath);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the result for savingFilename, so results of a replaced or older save are
     * ignored. Each of the three outcomes clears savingFilename and starts any load held back in
     * pendingFilename. Only SAVED moves lastSaveTime, so after a cancel or an error the changes
     * still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result is received, not when the save started.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            // The deferred load starts only after the save has ended.
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Only the AudioCache CANCELLED broadcast is sent. lastSaveTime stays as it
                    // was, so the next saveIfChanged tries again.
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Reported without the filename, because broadcastError sets FILE to an empty
                    // string.
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null) {
                        if (pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Stores a true flag under "notfound_" followed by the file name in the private
         * preferences file "AudioCacheService". apply writes it in the background. Null or empty
         * names are skipped.
         */
        private void markNotFound(Context context, String filename) {
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putBoolean("notfound_" + filename, true);
                        editor.apply();
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A LOADED result takes one of three paths: merge-and-delete of another cache file,
            // the load of the current cache, or the load of some other requested file. A LOADED
            // for a name that fits none of these is ignored.
            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.MERGE_AND_DELETE", false);

                    // Merge-and-delete folds a loaded cache file into the current cache. Example:
                    // current "new", loaded "old". The map registered as "old" is merged with the
                    // current map, becomes current and is registered under "new". The file "old"
                    // is deleted from the app's private files and marked not found, and "old"
                    // leaves the registry. A name equal to currentFilename, or one with no
                    // registered map, broadcasts nothing.
                    if (merge) {
                        boolean success = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);

                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }

                                currentCache = cache;

                                // Re-registering makes getCache(currentFilename) return the merged
                                // map.
                                registerCache(currentFilename, currentCache);

                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // NOP
                                        }
                                    });

                                    task.execute(path);
                                }

                                // Remember that this cache file is gone
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // Stamping a change makes the merged content count as unsaved, so the
                            // next saveIfChanged writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFilename)) {
                        // selectCache takes the map registered under the name and merges in the
                        // map that was current during loading, when that is a different object. It
                        // then attaches the listeners and makes the registered map current.
                        selectCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another cache file was asked for. The loader has registered it.
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                // Only a cancel for the load in progress is forwarded, and it clears
                // loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.MERGE_AND_DELETE", false);

                // For a merge-and-delete request a missing file is only recorded. No error is sent
                // and loadingFilename is not touched.
                if (merge) {
                    // Remember that this cache file is gone
                    markNotFound(AudioCacheService.this, filename);

                } else {
                    // Otherwise a missing file ends the load in progress with an error that
                    // carries no filename.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.MERGE_AND_DELETE", false);

                // Errors of merge-and-delete loads are ignored. Other errors end the matching
                // load, as FILE_NOT_FOUND does.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the AudioCacheUpdater runs started for downloads tagged with another
     * cache. A SAVED reply counts as the completion of that download. CANCELLED and ERROR only
     * release the hold and send no broadcast to clients.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String targetPath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.PATH");

                    // Autoplay for downloads tagged with another cache runs here, using the
                    // AUTOPLAY extras of this reply.
                    boolean autoplay = intent.getBooleanExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read once, before removal. Only a pending key gives back the foreground
                    // hold.
                    boolean removeForegroundCounter = isPending(key);

                    if (removeForegroundCounter) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // Sent for every non-empty key, pending or not.
                    broadcastDownloaded(key, targetPath);

                    if (removeForegroundCounter) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Only a pending key is released; a reply for any other key changes nothing.
                    // The ERROR branch below follows the same rule.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
