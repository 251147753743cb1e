package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. The playlist manager tells it of each loaded or expanded playlist, and that
 * playlist becomes the one it plays.
 */
public class AudioService extends Service {
    static volatile Playlist playlist = null;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
