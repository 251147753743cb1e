/*
 * Restores an audio cache from a JSON file in the app's private storage, registers it with
 * AudioCacheService under the file's name, then broadcasts the outcome locally. read is also
 * called directly by AudioCacheUpdater when no map is registered, and onHandleIntent wraps it for
 * requests that carry the FILENAME extra. The answer goes through AudioCacheSaver.answer, which
 * copies the request's extras onto it so a receiver can match a result to its file.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file named by the FILENAME extra into a new AudioCacheMap and
 * registers it under that name. Answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name labels the worker thread that IntentService creates; requests run on it one at
        // a time.
        super("AudioCacheLoader");
    }

    /**
     * Reads a file that AudioCacheSaver.write wrote.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The whole file is gathered into memory first, because JSONArray parses from a complete
        // string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream; a count of 0 just loops again.
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        // The map gets the default size limit and no delete listener. If the file lists more
        // entries than that limit, each put past it evicts the oldest entry read so far and
        // deletes its file, with no one told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.size = object.getInt("size");
                item.cached = object.getBoolean("cached");
                // valueOf throws IllegalArgumentException for a name that is not a CacheState, and
                // the catch below turns it into an IOException.
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                cache.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Wrapping gives callers a single checked failure, so a corrupt file is answered as
            // ERROR and not as FILE_NOT_FOUND.
            throw new IOException(e);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FILENAME");
            String result = "ERROR";

            try {
                AudioCacheService.registerCache(filename, read(this, filename));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }

            // result stays ERROR unless registerCache returned normally.
            AudioCacheSaver.answer(this, intent, new Intent("com.quatavia.ad3iyasoudais.douaasoudaissi.AudioCacheLoader.broadcast." + result));
        }
    }
}
