/*
 * Serializes a registered AudioCacheMap to JSON in the app's private files, in the format
 * AudioCacheLoader.read parses, and reports the outcome by local broadcast. The static helpers are
 * used by other services as well: foregroundNotification by AudioCacheUpdater, answer by the
 * loader, the updater and FileDownloader, and write by the updater. onCreate moves the service to
 * the foreground before any request runs.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the registered cache of the FILENAME extra to the app's private file of that name and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must go to the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    /**
     * The answer carries every extra of the request, so receivers can read them back.
     */
    static void answer(Context context, Intent request, Intent answer) {
        // A receiver's filter must list the default category for this answer to match, because
        // every category of an intent has to be in the filter.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Request extras are added after the answer's own, so on a shared key the request's
            // value wins.
            answer.putExtras(request.getExtras());
        }
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(answer);
    }

    /**
     * One JSON object per item, oldest first.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // entries is a snapshot, so the map can keep changing while the JSON is built.
            for (Map.Entry<String, CacheItem> entry : cache.entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("size", item.size)
                        .put("cached", item.cached)
                        .put("state", item.state.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // UTF-8 matches the charset that read decodes with.
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, so it runs once per service instance, before the first
        // onHandleIntent.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            String result = "ERROR";

            // With no cache registered under the name, nothing is written and the answer is ERROR.
            if (cache != null) {
                try {
                    write(this, filename, cache);
                    result = "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            answer(this, intent, new Intent("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheSaver.broadcast." + result));
        }
    }
}
