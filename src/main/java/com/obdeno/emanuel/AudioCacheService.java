/*
 * Runs the app's audio download cache as an Android service. It keeps one current AudioCacheMap,
 * tied to a cache file name, and answers item queries against it. It also starts FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater to download files and to load, save or
 * update cache files; those report back through local broadcasts that four inner receivers,
 * registered in onCreate, turn into map updates and the service's own AudioCache broadcasts. A
 * static registry maps cache file names to maps: the service registers a map under a name before a
 * save or load and adopts the map registered under that name when a load reports back. Each
 * started download raises a shared foreground notification and a counter, which the receivers
 * count down on completion, cancellation or error; at zero they save the map if it changed since
 * the last confirmed save and leave the foreground.
 */
package com.obdeno.emanuel;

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
 * Callers act on whichever map is current at the moment of the call; once onDestroy has nulled it,
 * the setters do nothing and the getters return false, empty strings or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheStatusCallback {

    /**
     * Capacity passed to every AudioCacheMap this service creates; defaultCacheSize exposes it
     * within the package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Name of the cache file the current map belongs to. Empty means none has been selected yet,
     * which selectCache treats as a cue to carry the current entries into the first file selected.
     * Each download is stamped with it so results can be matched back to the map.
     */
    private String currentFilename = "";
    /**
     * Name of a cache file to load once the save in flight reports back; loadCache and the saver
     * receiver clear it when that load starts.
     */
    private String pendingFilename = "";
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in flight, or empty. saveCache skips a second save under the same name
     * while it is set, and the saver receiver acts only on results whose name matches, so when
     * saves for two names overlap only the later one is followed.
     */
    private String savingFilename;
    /**
     * Name of the normal load in flight, or empty. A repeat loadCache for the same name is
     * skipped, and normal loader results for other names are not acted on.
     */
    private String loadingFilename;

    /**
     * Reports a deletion made by the map: success goes out as DELETED with key and path, failure
     * as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in source order.
     * cacheStatusListener is declared further down and is still null at this point, so onCreate
     * attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Wall-clock times compared by hasUnsavedChanges: lastSaveTime moves only when a save is
     * confirmed, lastChangeTime on any status change or completed load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * URLs whose download was started or reported in progress and has not ended; the set is nulled
     * rather than left empty, which isPending allows for.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads still holding the foreground notification; raised by
     * startForegroundNotification, lowered by the receivers, and clamped at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call uses the same notification id, so concurrent downloads share one notification
     * while each adds one to the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so entries outlive any one service instance. It is created on first registration,
     * and ConcurrentHashMap allows access from more than one thread.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Null or empty names are ignored. A null map removes the name's entry, since
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCache(String filename, AudioCacheMap aCache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (aCache != null) {
                caches.put(filename, aCache);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name with no entry, and before anything has
     * been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap aCache = null;
        if ((filename != null) && (filename.length() > 0) && (caches != null)) {
            aCache = caches.get(filename);
        }
        return aCache;
    }

    /**
     * Records in the service's private preferences that a cache file is gone, under "notfound_"
     * plus the name; for example "b.cache" becomes key "notfound_b.cache". mergeAndDeleteCache
     * reads the same key to skip that name, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name, then starts AudioCacheSaver as a foreground service with
     * that name. lastSaveTime moves only when the saver's SAVED result comes back, so
     * hasUnsavedChanges stays true until then.
     */
    private void saveCache(String filename, AudioCacheMap aCache) {
        if ((filename != null) && (filename.length() > 0) && (aCache != null)) {
            // A save already in flight for this name is not restarted.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, aCache);
                intent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no registered map for the name, an interim map is registered before the load starts:
     * an empty one, or the current one when merging. The LOADED handler then calls this again with
     * merge, finds the registered map, and merges this interim map's entries into it.
     */
    private void switchCache(String filename, boolean merge) {
        // A registered map takes precedence: it is adopted and given this service's listeners, so
        // its status and delete events reach this service.
        AudioCacheMap aCache = getCache(filename);
        if (aCache == null) {
            // Without merge, a fresh map replaces the current one so the previous file's entries
            // are not carried over; with merge, the current map itself is kept as the interim one.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            }
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            aCache.deleteListener = deleteListener;
            aCache.statusListener = cacheStatusListener;
            // Skipped when the registered map already is the current one, so a map is never merged
            // into itself.
            if (merge && (cache != null) && (aCache != cache)) {
                aCache.mergeFrom(cache);
            }
            cache = aCache;
        }
        // Set in both branches, so the current name changes at once even while the file is still
        // loading.
        currentFilename = filename;
    }

    private void saveCacheFile(String filename) {
        saveCache(filename, cache);
    }

    /**
     * Saves the current map under the current name only when something changed after the last
     * confirmed save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            saveCacheFile(currentFilename);
        }
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service, and the result comes
     * back to the loader receiver. A matching pending name is cleared because its load is now
     * under way.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Every outgoing broadcast carries CATEGORY_DEFAULT, so a listener's IntentFilter must include
     * that category to match. This one tells listeners a URL needs no download and where its file
     * already lies.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, carrying the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for a finished download with the source URL and the local path; the updater receiver
     * sends it too, for downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with no message and an empty FILE extra, used when a save, load or download
     * fails without a message of its own.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE holds the URL or path the message concerns.
     */
    final void broadcastErrorMessage(String filepath, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILE", filepath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The setters delegate to the current map and do nothing when no map is set, as after
     * onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemStatus(key, status);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setItemSizeAndStatus(key, size, status);
        }
    }

    /**
     * complete maps directly onto the map's downloaded flag.
     */
    public final void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.markDownloaded(key, complete);
        }
    }

    public final String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * True when a status change or load came after the last confirmed save. For example, a change
     * at 5000 ms and a save at 4000 ms give true; a SAVED confirmed at 6000 ms then makes it
     * false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so text and progress set on it carry over into the next build until
     * they are overwritten. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URL already present leaves the set unchanged.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL and when no download is tracked at all.
     */
    final boolean isPending(String url) {
        return ((pendingDownloads != null) && (url != null) && pendingDownloads.contains(url));
    }

    /**
     * Returns true when the URL is already in flight, is already cached with its file on disk, or
     * a download was just started. It returns false for a null or empty URL, when no map is set,
     * or when the network is down and nothing usable is cached. With forceDownload false, an item
     * marked downloaded whose file has vanished falls through to a fresh download.
     */
    public final boolean downloadItem(String url, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean added = false;
        // A URL already in flight is not queued again, so two quick calls start one download.
        if (isPending(url)) {
            added = true;
        } else {
            if ((cache != null) && (url != null) && (url.length() > 0)) {
                // forceDownload skips this check, so a cached item is fetched again.
                if (!forceDownload && cache.isItemDownloaded(url)) {
                    String existingFilePath = cache.getItemPath(url);
                    File existingFile = new File(existingFilePath);
                    if (existingFile.exists()) {
                        // Status is reset to READY so listeners see the cached item as usable.
                        cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(url, existingFilePath);
                        added = true;
                    }
                }
                if (!added && NetworkChecker.isNetworkAvailable()) {
                    // Posted and counted only here, where a download starts: the receivers count
                    // it down when that download ends.
                    startForegroundNotification(getNotificationBuilder().setContentText("").build());
                    cache.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
                    // The directory must exist before the downloader writes into it; mkdirs does
                    // nothing when it is already there.
                    new File(cache.getDirectory()).mkdirs();
                    // The name returned by add is stored as the item's file name before
                    // getItemPath is read, so the TO_PATH extra reflects it.
                    String newKey = cache.add(url);
                    cache.setItemFileName(url, newKey);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", cache.getItemPath(url));
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.AUTOPLAY", autoPlay);
                    // The cache file name lets the receivers tell whether a result belongs to the
                    // current map, even after selectCache has switched files.
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.obdeno.emanuel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    downloadIntent.putExtra("com.obdeno.emanuel.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.obdeno.emanuel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(downloadIntent);
                    // Recorded as pending only after the service start, so from here isPending
                    // blocks duplicates until a receiver clears the URL.
                    addPendingDownload(url);
                    added = true;
                }
            }
        }
        return added;
    }

    /**
     * Plain download: no forced refetch and no autoplay.
     */
    public final boolean download(String url) {
        return downloadItem(url, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; other states are left alone. The
     * downloader's CANCELLED broadcast then updates the status and the download count.
     */
    public final void cancelDownload(String url) {
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            CacheItem.CacheStatus status = cache.getItemStatus(url);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.obdeno.emanuel.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", url);
                cancelIntent.putExtra("com.obdeno.emanuel.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.obdeno.emanuel.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the network is up and the item is marked downloaded, even before the file
     * is deleted and even when its path is empty. The outcome of the deletion itself is reported
     * by broadcast.
     */
    public final boolean deleteItem(String url) {
        boolean success = false;
        if ((cache != null) && (url != null) && (url.length() > 0)) {
            if (NetworkChecker.isNetworkAvailable()) {
                if (cache.isItemDownloaded(url)) {
                    success = true;
                    String filePath = cache.getItemPath(url);
                    if ((filePath != null) && (filePath.length() > 0)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            // Deletion runs as an async task; the map is updated and DELETED is
                            // sent only from its callback, so the item keeps its status until the
                            // file is gone.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                public void onDeleteFinished(boolean result) {
                                    if (result) {
                                            cache.markDownloaded(url, false);
                                            cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(url, filePath);
                                        } else {
                                            broadcastErrorMessage(url,
                                                    getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            // A recorded file that no longer exists is just marked not downloaded,
                            // with no broadcast.
                            cache.markDownloaded(url, false);
                            cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Folds another cache file's entries into the current map and removes that file. It starts
     * AudioCacheLoader with MERGE_AND_DELETE and does not set loadingFilename, so it neither
     * blocks nor is blocked by a normal load; the merge happens in the LOADED handler. Names
     * marked not found, and the current name, are skipped.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
                intent.putExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A repeated name returns at once. With no current name yet, the current entries are merged
     * into the new file's map. Otherwise the current map is registered and saved under its old
     * name before switching without merge, so the old file keeps its entries.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFilename, cache);
                saveCacheFile(currentFilename);
            }
            // Also reached when no map is set, which switchCache handles by creating a fresh one.
            switchCache(filename, false);
        }
    }

    public final boolean isItemDownloaded(String url) {
        return (cache != null) && cache.isItemDownloaded(url);
    }

    public final boolean containsItem(String url) {
        return (cache != null) && cache.containsKey(url);
    }

    public final String getItemPath(String url) {
        return (cache != null) ? cache.getItemPath(url) : "";
    }

    public final String getItemFileName(String url) {
        return (cache != null) ? cache.getItemFileName(url) : "";
    }

    public final CacheItem getItem(String url) {
        return (cache != null) ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Acts only on AudioCacheSaver results for the save in flight; results for other names are
     * dropped. SAVED, CANCELLED and ERROR all clear savingFilename and then start any load waiting
     * in pendingFilename, so that load begins however the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.emanuel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only a confirmed SAVED moves lastSaveTime, which clears hasUnsavedChanges
                    // for changes made before this moment.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obdeno.emanuel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.obdeno.emanuel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: merge-and-delete results from
     * mergeAndDeleteCache, recognised by their flag, and normal results, matched against the
     * current or loading name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.emanuel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one, then drop its file
                        boolean merge = false;
                        // The current map's entries are merged into the map registered for the
                        // loaded file, which then becomes current and is registered under the
                        // current name. For example, with a.cache current and b.cache merged, b's
                        // map takes a's entries and is then registered as a.cache; b.cache's file
                        // is deleted, marked not found so it is not loaded again, and dropped from
                        // the registry.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap aCache = getCache(filename);
                            if (aCache != null) {
                                aCache.deleteListener = deleteListener;
                                aCache.statusListener = cacheStatusListener;
                                if ((aCache != cache) && (cache != null)) {
                                    aCache.mergeFrom(cache);
                                }
                                cache = aCache;
                                registerCache(currentFilename, cache);
                                File originalCacheFile = getFileStreamPath(filename);
                                String originalCacheFilePath = originalCacheFile.getAbsolutePath();
                                if (originalCacheFile.exists()) {
                                    // The deletion result is not used; the not-found mark below is
                                    // set whether or not the file existed or was removed.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteFinished(boolean result) {
                                        }
                                    }).execute(originalCacheFilePath);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                merge = true;
                            }
                        }
                        if (merge) {
                            // Marking a change makes the next conditional save write the merged
                            // map. When no map was registered for the name, nothing changes and no
                            // LOADED is sent.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.obdeno.emanuel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.obdeno.emanuel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                // For merge-and-delete, a missing file is marked so mergeAndDeleteCache stops
                // asking for it; otherwise only the load in flight is reported as an error.
                if (intent.getBooleanExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.obdeno.emanuel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
                // Merge-and-delete errors are dropped without a broadcast or a mark, so the same
                // name can be tried again later.
                if (intent.getBooleanExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE", false)) {
                } else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. For a key still pending, it removes the key and counts its download down. A key
     * already cleared, as when the current map also held it, is only rebroadcast as DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obdeno.emanuel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filePath = intent.getStringExtra("com.obdeno.emanuel.extra.PATH");
                    if (intent.getBooleanExtra("com.obdeno.emanuel.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obdeno.emanuel.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored so the rest of the handling
                                // still runs.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filePath);
                        activeDownloads--;
                        // When the last download ends, the map is saved if it changed and the
                        // foreground notification is removed; the clamp keeps the count from
                        // staying below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.obdeno.emanuel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed updates only release the pending entry and the count;
                // nothing is broadcast.
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.obdeno.emanuel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the current map when its cache
     * file name equals currentFilename (forCurrent) or the current map holds the URL. forCurrent
     * results count as pending even when the URL is not in pendingDownloads, so they still count a
     * download down.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.obdeno.emanuel.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = ((filename != null) && filename.equals(currentFilename));
            if ("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.containsKey(key)) {
                            String filePath = intent.getStringExtra("com.obdeno.emanuel.extra.TO_PATH");
                            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                            // Adding is harmless for downloads started by downloadItem, which are
                            // already in the set.
                            addPendingDownload(key);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.DOWNLOADING");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.obdeno.emanuel.extra.FROM_URI", key);
                            broadcastIntent.putExtra("com.obdeno.emanuel.extra.TO_PATH", filePath);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.containsKey(key)) {
                        String filePath = intent.getStringExtra("com.obdeno.emanuel.extra.TO_PATH");
                        // Map state is updated before the autoplay intent is sent.
                        cache.markDownloaded(key, true);
                        cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.obdeno.emanuel.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.obdeno.emanuel.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Pending state must be read before the key is removed below; forCurrent
                        // counts as pending, so a download for the current file always lowers the
                        // count.
                        boolean isPending = (forCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file name is also handed to
                    // AudioCacheUpdater, with the original extras plus KEY and PATH, to record it
                    // in that file; its result returns to the updater receiver. If the current map
                    // also held the key, pending was already cleared above, so that result does
                    // not count the download down a second time.
                    if (!forCurrent) {
                        String filePath = intent.getStringExtra("com.obdeno.emanuel.extra.TO_PATH");
                        if ((filename != null) && (filename.length() > 0) && (filePath != null) && (filePath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.obdeno.emanuel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.obdeno.emanuel.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.obdeno.emanuel.extra.KEY", key);
                            updaterIntent.putExtra("com.obdeno.emanuel.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.obdeno.emanuel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.containsKey(key)) {
                        long bytesWritten = intent.getLongExtra("com.obdeno.emanuel.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.obdeno.emanuel.extra.TOTAL_BYTES", 0L);
                        String filePath = intent.getStringExtra("com.obdeno.emanuel.extra.TO_PATH");
                        // Only the file name is shown: the path is cut after its last '/', or
                        // after its last '\' when there is no '/'. For example, /x/cache/ab12.mp3
                        // shows ab12.mp3; a path with neither separator is shown whole, and a null
                        // path gives empty text.
                        String displayName = (filePath != null) ? filePath : "";
                        int pos = displayName.lastIndexOf('/');
                        if (pos < 0) {
                            pos = displayName.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            displayName = displayName.substring(pos + 1);
                        }

                        // setProgress takes ints, so the long byte counts are narrowed. The
                        // notification is reposted under the id used by startForeground, so it
                        // replaces the foreground one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) bytesWritten, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.obdeno.emanuel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.containsKey(key)) {
                        // Status becomes CANCELLED even when the download is not counted as
                        // pending; only counted ones lower activeDownloads.
                        cache.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.obdeno.emanuel.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || cache.containsKey(key)) {
                        cache.setItemStatus(key, CacheItem.CacheStatus.ERROR);
                        // A message from the downloader is forwarded with the URL as FILE; without
                        // one, the generic error is sent.
                        String errorMessage = intent.getStringExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obdeno.emanuel.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.obdeno.emanuel.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (forCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Set in onCreate and used by every broadcast method, so those methods need onCreate to have
     * run.
     */
    LocalBroadcastManager localBroadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration; its id matches the builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced too. The status listener is attached here
        // because its field is initialized after cache.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null check, and the matching in-flight
        // name is reset alongside it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obdeno.emanuel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obdeno.emanuel.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obdeno.emanuel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obdeno.emanuel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.emanuel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obdeno.emanuel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obdeno.emanuel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.emanuel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obdeno.emanuel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obdeno.emanuel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obdeno.emanuel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obdeno.emanuel.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obdeno.emanuel.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obdeno.emanuel.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving later are not seen; the final
        // saveCacheIfChanged therefore starts a save whose SAVED result this instance never
        // receives. savingFilename is reset here when the saver receiver was registered, so that
        // save is not skipped as a duplicate.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        // Listeners are detached before the map is dropped, since the map can stay reachable
        // through the static registry.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. For SAVE_CACHE and LOAD_CACHE, a
     * missing or empty FILENAME falls back to the current name. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = START_NOT_STICKY;

        String action = intent.getAction();
        if (action.equals("com.obdeno.emanuel.AudioCache.action.START")) {
        } else if (action.equals("com.obdeno.emanuel.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it, the save always runs.
            if (!intent.getBooleanExtra("com.obdeno.emanuel.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.obdeno.emanuel.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.obdeno.emanuel.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.obdeno.emanuel.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE maps to forceDownload.
            downloadItem(intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI"),
                    intent.getBooleanExtra("com.obdeno.emanuel.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.obdeno.emanuel.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.obdeno.emanuel.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.obdeno.emanuel.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.obdeno.emanuel.extra.FROM_URI"));
        }

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Optional extra listener; when set, each status change is forwarded to it after the
     * broadcast.
     */
    private CacheStatusListener statusListener;

    /**
     * Attached to each map the service adopts. Every status change counts as an unsaved change and
     * is rebroadcast as STATUS_CHANGE with the status name and the key.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.obdeno.emanuel.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obdeno.emanuel.extra.STATUS", status.name());
            intent.putExtra("com.obdeno.emanuel.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
}
