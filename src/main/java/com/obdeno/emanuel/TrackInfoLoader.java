package com.obdeno.emanuel;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

/**
 * Reads the ID3 tag of a local file off the main thread, and answers on the main thread.
 */
final class TrackInfoLoader {

    interface Callback {
        void onLoaded(TrackInfo trackInfo);

        /**
         * @param code -1 when the file can't be read, -3 when it has no tag.
         */
        void onMessage(String message, int code);
    }

    private TrackInfoLoader() {
    }

    /**
     * Answers with {@link Callback#onLoaded}, after {@link Callback#onMessage} and with
     * <code>null</code> when there is no tag to read.
     */
    static void load(final String path, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            TrackInfo trackInfo = null;
            String message = null;
            int code = 0;
            try {
                Mp3File mp3File = new Mp3File(path);
                if (mp3File.hasId3v2Tag()) {
                    ID3v2 tag = mp3File.getId3v2Tag();
                    trackInfo = new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription(), tag.getComment());
                } else if (mp3File.hasId3v1Tag()) {
                    ID3v1 tag = mp3File.getId3v1Tag();
                    trackInfo = new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getGenreDescription(), tag.getComment());
                } else {
                    message = "No ID3 tag in " + path;
                    code = -3;
                }
            } catch (Exception e) {
                message = "Unable to read " + path + ": " + e.getMessage();
                code = -1;
            }
            final TrackInfo result = trackInfo;
            final String resultMessage = message;
            final int resultCode = code;
            mainHandler.post(() -> {
                if (resultMessage != null) {
                    callback.onMessage(resultMessage, resultCode);
                }
                callback.onLoaded(result);
            });
        }).start();
    }
}
