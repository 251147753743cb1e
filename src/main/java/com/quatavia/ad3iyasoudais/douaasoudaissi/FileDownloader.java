/*
 * Downloads one URL per request to a local path on the IntentService worker thread and reports
 * each stage by local broadcast through AudioCacheSaver.answer. It opens an HTTP connection with
 * an optional Accept header and rejects a response that is not 200 or whose MIME type is listed.
 * Otherwise it streams the body into a .part file, sending throttled progress, and renames that
 * file onto the target. The volatile cancelled flag, set by onDestroy, is polled between buffer
 * reads.
 */
package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Answers DOWNLOADING, then PROGRESS as bytes arrive, then
 * DOWNLOADED, CANCELLED or ERROR. The file is written beside its target and renamed when complete,
 * so no partial file is left under TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * Each broadcast action is this prefix plus the stage name.
     */
    private static final String BROADCAST = "com.quatavia.ad3iyasoudais.douaasoudaissi.FileDownloader.broadcast.";

    /**
     * Set when the service is stopped; the running download then ends as CANCELLED.
     */
    private volatile boolean cancelled = false;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy so the read loop sees it on its next pass; nothing here ever
        // resets it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String sourcePath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.FROM_URI");
        String targetPath = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TO_PATH");
        String accept = intent.getStringExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.UNACCEPTABLE_MIME_TYPES");
        // For a TO_PATH of /x/a.mp3 the data goes to /x/a.mp3.part first.
        File partFile = new File(targetPath + ".part");
        String error = null;

        // DOWNLOADING is sent before connecting, so receivers hear of the request even if
        // connecting fails.
        AudioCacheSaver.answer(this, intent, new Intent(BROADCAST + "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(sourcePath).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request; a failure to reach the server throws IOException
            // and becomes the ERROR message.
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            // "text/html; charset=utf-8" is compared as "text/html".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";

            if (code != HttpURLConnection.HTTP_OK) {
                // Example message: HTTP 404 Not Found.
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + contentType;
            } else {
                // getContentLength gives -1 when the server sends no length; step is then 65536
                // and TOTAL_BYTES is sent as -1.
                long total = connection.getContentLength();
                // At most about a hundred PROGRESS answers for a file.
                long step = Math.max(total / 100, 65536);
                long progress = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // cancelled is checked before each read, so a cancel takes effect within one
                    // more buffer unless the read itself blocks.
                    while (!cancelled && (count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // Example: a total of 10000000 gives a step of 100000, so PROGRESS goes
                        // out after the first read that takes progress 100000 or more past the
                        // last report.
                        if (progress - reported >= step) {
                            reported = progress;
                            AudioCacheSaver.answer(this, intent, new Intent(BROADCAST + "PROGRESS")
                                    .putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    // Both streams close before the rename, so the data is flushed when the file
                    // moves.
                    out.close();
                    in.close();
                }

                // A cancelled download is never renamed, so TO_PATH keeps whatever it held before.
                if (!cancelled && !partFile.renameTo(new File(targetPath))) {
                    error = "Unable to write " + targetPath;
                }
            }
        } catch (IOException e) {
            // The message is the exception's class and text, as toString gives them.
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Runs on every path: after a rename the .part file no longer exists, and otherwise this
        // discards the partial data.
        partFile.delete();

        if (error != null) {
            AudioCacheSaver.answer(this, intent, new Intent(BROADCAST + "ERROR")
                    .putExtra("com.quatavia.ad3iyasoudais.douaasoudaissi.extra.ERROR_MESSAGE", error));
        } else {
            // An error is reported as ERROR even when the service was also cancelled.
            AudioCacheSaver.answer(this, intent, new Intent(BROADCAST + (cancelled ? "CANCELLED" : "DOWNLOADED")));
        }
    }
}
