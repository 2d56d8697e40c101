/*
 * Keeps per-URL cache records in an access-ordered LinkedHashMap with a size cap: each read or
 * write moves a key to the tail, and an insert past the cap evicts the head. Setters create
 * missing entries through itemFor, while getters return a throwaway empty CacheItem and insert
 * nothing. Evicting a downloaded entry starts an asynchronous FileDeleteTask whose outcome goes to
 * deleteListener, and every status set goes to statusListener. save and load pass the entries
 * through a JSON array in private app storage, and mergeFrom adds the keys that only another map
 * has.
 */
package com.obdeno.emanuel;

import android.content.Context;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Audio URLs and their cached files, least recently used first. Past its size the least recently
 * used item leaves and its downloaded file is deleted. A setter on an unknown URL adds it.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0, removeEldestEntry drops every insert at once, so setters called on this map
     * leave it empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set directly from elsewhere in the package. It is read into a local before the null check,
     * so a concurrent change can't turn it null between the check and the call.
     */
    volatile CacheStatusListener statusListener;
    volatile CacheDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order, so get and put move a key to the tail and the
        // head is the least recently used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after each insert. With maxSize 3, a fourth distinct key makes
                // size 4, so the head is dropped. At most one entry leaves per insert.
                if (size() <= maxSize) {
                    return false;
                }
                // The entry is removed whether or not it was downloaded; only a downloaded one has
                // its file deleted.
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), getPath(eldest.getValue()));
                }
                return true;
            }
        };
    }

    /**
     * The listener is read when the task finishes, not when it starts, so the result goes to
     * whichever listener is set at that point.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
            @Override
            public void onDeleteFinished(boolean deleted) {
                CacheDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * The one cache folder of the app's own storage.
     */
    final String getDirectory() {
        // Built afresh on each call from the application's files folder; nothing here creates the
        // folder.
        return new File(NetworkChecker.getApplicationContext().getFilesDir(), "audio_cache").getPath();
    }

    private String getPath(CacheItem item) {
        // An item without a file name gets an empty path instead of the folder path.
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * This is both a lookup and an insert. An insert can evict another entry, and in EMPTY the new
     * item survives only through the returned reference.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * @return The name of the item's file inside {@link #getDirectory()}.
     */
    final synchronized String add(String key) {
        CacheItem item = itemFor(key);
        // An existing name, whether loaded or set through setItemFileName, is kept.
        if (item.fileName.length() == 0) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(key);
            // A name-based UUID of the URL's bytes, so the same URL always gets the same name. A
            // key ending in song.mp3 gives the UUID plus .mp3; a URL without an extension gives
            // the bare UUID.
            item.fileName = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8))
                    + ((extension != null && extension.length() > 0) ? "." + extension : "");
        }
        return item.fileName;
    }

    final synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        itemFor(key).status = status;
        // The listener runs on the calling thread while this map's lock is held.
        notifyStatus(key, status);
    }

    final synchronized void setItemSize(String key, int size) {
        itemFor(key).size = size;
    }

    final synchronized void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        itemFor(key).size = size;
        // Goes through setItemStatus so the listener is told. The lock is reentrant, so the nested
        // synchronized call is fine.
        setItemStatus(key, status);
    }

    final synchronized void markDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    final synchronized void setItemFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    final synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /**
     * A known key counts as an access and moves to the tail. An unknown key is not added.
     */
    final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Each of these getters does its own locked lookup, so two calls in a row can see different
     * states.
     */
    final boolean isItemDownloaded(String key) {
        return getItem(key).downloaded;
    }

    final String getItemPath(String key) {
        return getPath(getItem(key));
    }

    final String getItemFileName(String key) {
        return getItem(key).fileName;
    }

    final CacheItem.CacheStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        // Snapshots the entries under the lock so callers can iterate without it. The CacheItem
        // objects are the map's own, not copies.
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Copies the other map's entries that this one lacks.
     */
    final void mergeFrom(AudioCacheMap other) {
        // The other map's lock is released before this map's lock is taken for each entry, so the
        // two locks are never held together.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            synchronized (this) {
                if (!items.containsKey(entry.getKey())) {
                    // Fields are copied, so the maps share no CacheItem. Each insert can evict
                    // this map's least recently used entry and delete its file.
                    CacheItem item = itemFor(entry.getKey());
                    item.fileName = entry.getValue().fileName;
                    item.size = entry.getValue().size;
                    item.status = entry.getValue().status;
                    item.downloaded = entry.getValue().downloaded;
                }
            }
        }
    }

    /**
     * Writes the map to the app's private file of that name, as JSON.
     */
    final void save(Context context, String filename) throws IOException {
        JSONArray json = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                // Entries are written in access order, oldest first, and load inserts them in that
                // order. The status is stored by its enum name.
                json.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("size", item.size).put("status", item.status.name()).put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            // Wrapped so callers deal with IOException only.
            throw new IOException(e);
        }
        // MODE_PRIVATE overwrites any earlier file of that name.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that {@link #save} wrote.
     *
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The loaded map gets the current default size, not the size it had when saved. A file
        // with more entries than that keeps the last ones, and evicted downloaded entries have
        // their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // A missing file throws FileNotFoundException here, and it is left for the caller to
        // catch.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray json = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < json.length(); i++) {
                JSONObject entry = json.getJSONObject(i);
                CacheItem item = map.itemFor(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.size = entry.getInt("size");
                // An unknown status name throws IllegalArgumentException, which is handled below
                // together with the JSON errors.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.downloaded = entry.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Both kinds of error become one IOException that names the file, and the partly
            // filled map is dropped.
            throw new IOException(filename + " is not an audio cache", e);
        }
        return map;
    }
}
