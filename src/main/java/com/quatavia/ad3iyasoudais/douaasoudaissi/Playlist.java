/*
 * Holds a playlist's metadata and its ordered tracks, with two helpers that produce it.
 * PlaylistLoader reads or writes a JSON object holding a timestamp, the playlist fields and a
 * tracks array, and the Playlist constructor then copies the fields out of the loader's parsed
 * data. PlaylistExpander builds a playlist from parallel string arrays. Both helpers keep a
 * volatile state that another thread can set to CANCELLED, and the read loop and the build loop
 * check it between steps.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's private
 * files; PlaylistExpander builds it from arrays of track entries.
 */
public class Playlist {
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    public String id;
    public String key;
    public String title;
    public String description;
    public String type;
    public String category;
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Used by PlaylistExpander.build, which fills in the fields itself.
     */
    Playlist() {
    }

    /**
     * Takes what the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Call only after load or save has set data; otherwise data is null and this throws
        // NullPointerException.
        JSONObject data = loader.data;
        // optString gives an empty string for a missing key, so an absent field becomes empty
        // rather than null.
        id = data.optString("id");
        key = data.optString("key");
        title = data.optString("title");
        description = data.optString("description");
        type = data.optString("type");
        category = data.optString("category");
        JSONArray array = data.optJSONArray("tracks");
        // A missing tracks array gives an empty track list.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Track track = new Track();
            track.file = object.optString("file");
            track.title = object.optString("title");
            track.description = object.optString("description");
            track.trackType = object.optString("trackType");
            tracks.add(track);
        }
    }

    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, ACTIVE, COMPLETE, CANCELLED
        }

        /**
         * Volatile, because another thread sets CANCELLED while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds.
         */
        public long timestamp = 0;
        /**
         * The parsed JSON from the last load or save, which the Playlist constructor reads.
         */
        private JSONObject data = null;
        /**
         * Set only by the one-argument constructor; save reads its tracks and fields.
         */
        private Playlist playlist = null;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. A read that is not cancelled ends COMPLETE.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to ACTIVE, so a CANCELLED loader keeps its state.
            if (state == LoaderState.PENDING) {
                state = LoaderState.ACTIVE;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked once for each 8 KB buffer.
                while (!isCancelled() && (count = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the timestamp is missing, so a file without one fails to
                // load.
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Only ACTIVE becomes COMPLETE, so a cancel during the load leaves CANCELLED for the
            // caller to see.
            if (state == LoaderState.ACTIVE) {
                state = LoaderState.COMPLETE;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // Save does not check cancellation: it sets ACTIVE even over CANCELLED and ends
            // COMPLETE.
            state = LoaderState.ACTIVE;
            // Taken before writing; a later load measures the playlist's age from this value.
            timestamp = System.currentTimeMillis();
            JSONArray array = new JSONArray();
            try {
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // These key names must match the ones that load and the Playlist constructor read
                // back.
                data = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("key", playlist.key)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("type", playlist.type)
                        .put("category", playlist.category)
                        .put("tracks", array);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE overwrites the previous file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // If writing throws, the state stays ACTIVE.
            state = LoaderState.COMPLETE;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState {
            STARTED, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile so that cancel from another thread is seen by the build loop.
         */
        public volatile ExpanderState state = ExpanderState.STARTED;
        public String title;
        public String description;
        public String type;
        public String category;
        private final String id;
        private final String key;
        /**
         * Empty by default, so build with no withEntries call gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public PlaylistExpander(String id, String key) {
            this.id = id;
            this.key = key;
        }

        /**
         * The arrays are kept, not copied, and files alone decides the track count.
         */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * One track per file, with the other entries at the same index (null where an array is
         * shorter). Returns null once cancelled.
         */
        public Playlist build() {
            // Only STARTED moves to RUNNING, so a cancelled expander stays CANCELLED.
            if (state == ExpanderState.STARTED) {
                state = ExpanderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.key = key;
            playlist.title = title;
            playlist.description = description;
            playlist.type = type;
            playlist.category = category;
            // Example: three files and two titles give three tracks, the third with a null title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = entry(titles, i);
                track.description = entry(descriptions, i);
                track.trackType = entry(trackTypes, i);
                playlist.tracks.add(track);
            }
            // A cancel during the loop discards the partial work and returns null rather than a
            // shorter playlist.
            if (isCancelled()) {
                return null;
            }
            // A second build call runs again from the same arrays and returns a new playlist.
            state = ExpanderState.FINISHED;
            return playlist;
        }

        private static String entry(String[] entries, int index) {
            return index < entries.length ? entries[index] : null;
        }
    }
}
