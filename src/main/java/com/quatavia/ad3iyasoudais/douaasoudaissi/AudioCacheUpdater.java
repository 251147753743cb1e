/*
 * Records a finished download in a cache file on the worker thread. It takes the map registered
 * for AUDIO_CACHE_FILENAME or reads the file, sets the item's file name, cached flag and
 * DOWNLOADED state, writes the file back and broadcasts the result. Because it reuses
 * AudioCacheLoader.read and AudioCacheSaver.write and answer, the file format and the answer's
 * shape match those services.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download as cached in a cache file that is not the current one: the registered map of
 * AUDIO_CACHE_FILENAME, else the file itself, which is then saved. Answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped with no answer.
        if (intent != null && "com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.KEY");
            String path = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.PATH");
            String result = "ERROR";

            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // A map read here is not registered, so the update lives only in the file
                    // written below.
                    cache = AudioCacheLoader.read(this, filename);
                }

                // Only the last name of PATH is stored; getPath later joins it with the Music
                // folder.
                cache.setFileName(key, new File(path).getName());
                cache.setCached(key, true);
                // The state is set last, so a status listener on a registered map is told after
                // the file name and the cached flag are in place.
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                AudioCacheSaver.write(this, filename, cache);
                // A failure in read or write, a missing file included, leaves the result ERROR.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }

            AudioCacheSaver.answer(this, intent, new Intent("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheUpdater.broadcast." + result));
        }
    }
}
