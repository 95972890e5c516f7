/*
 * An IntentService that handles one download per request on its worker thread, writing the body of
 * one URL to one file over HttpURLConnection. Each stage is answered as a local broadcast through
 * AudioCacheSaver.reply, which copies all of the request's extras so a receiver can match the
 * answer to its request. TOTAL_BYTES, PROGRESS_BYTES and ERROR_MESSAGE are put on the request
 * intent itself, so every later broadcast for that request also carries the values set before it.
 */
package com.alronor.app.bird.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, one request at a time. It answers DOWNLOADING, PROGRESS and
 * DOWNLOADED; CANCELLED when TO_PATH exists and OVERWRITE is not set; ERROR with ERROR_MESSAGE
 * when the server answers other than 2xx, with an unacceptable type, or the transfer fails.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("com.alronor.app.bird.sounds.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.alronor.app.bird.sounds.extra.TO_PATH"));
        // An existing file is kept unless OVERWRITE is true; the answer is CANCELLED and no
        // connection is opened.
        if (file.exists() && !intent.getBooleanExtra("com.alronor.app.bird.sounds.extra.OVERWRITE", false)) {
            AudioCacheSaver.reply(this, intent, "com.alronor.app.bird.sounds.FileDownloader.broadcast.CANCELLED");
            return;
        }
        HttpURLConnection connection = null;
        // Set only once the body is about to be written. A failure before that, such as a bad
        // status or type, leaves a file already at TO_PATH untouched, while a failure while
        // writing deletes the partial file.
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra("com.alronor.app.bird.sounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException(url + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.alronor.app.bird.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased before matching, so "Text/HTML;
            // charset=utf-8" matches an entry "text/html". The list's entries therefore need to be
            // lowercase and without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(url + ": unacceptable content type " + type);
            }
            // getContentLengthLong gives -1 when the server sends no length, and that -1 is what
            // TOTAL_BYTES then carries.
            intent.putExtra("com.alronor.app.bird.sounds.extra.TOTAL_BYTES", connection.getContentLengthLong());
            AudioCacheSaver.reply(this, intent, "com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADING");

            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is told every 64 KiB, and once more at the end.
                    if (done - reported >= 65536) {
                        // With 8192-byte reads, a 100000-byte body is first reported at 65536
                        // bytes, after eight reads; the next 34464 bytes never reach the
                        // threshold, so only the final report follows.
                        reportProgress(intent, done);
                        reported = done;
                    }
                }
                // Sent even when nothing has arrived since the last report, so a body of exactly
                // 65536 bytes is reported twice at 65536.
                reportProgress(intent, done);
            }
            AudioCacheSaver.reply(this, intent, "com.alronor.app.bird.sounds.FileDownloader.broadcast.DOWNLOADED");
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            // For the errors thrown above, the message names the URL with the status code or the
            // content type.
            intent.putExtra("com.alronor.app.bird.sounds.extra.ERROR_MESSAGE", e.getMessage());
            AudioCacheSaver.reply(this, intent, "com.alronor.app.bird.sounds.FileDownloader.broadcast.ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(Intent intent, long bytes) {
        intent.putExtra("com.alronor.app.bird.sounds.extra.PROGRESS_BYTES", bytes);
        AudioCacheSaver.reply(this, intent, "com.alronor.app.bird.sounds.FileDownloader.broadcast.PROGRESS");
    }
}
