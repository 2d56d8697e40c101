package com.obdeno.emanuel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished under a cache file other than the current one: KEY becomes
 * downloaded at PATH in that file's map (the registered one, or the one read from the file), and
 * the file is saved. Broadcasts SAVED with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.obdeno.emanuel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.obdeno.emanuel.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obdeno.emanuel.extra.KEY");
        String path = intent.getStringExtra("com.obdeno.emanuel.extra.PATH");
        Intent broadcastIntent = new Intent();
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setItemFileName(key, new File(path).getName());
            cache.markDownloaded(key, true);
            cache.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, filename);
            broadcastIntent.setAction("com.obdeno.emanuel.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtras(intent.getExtras());
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction("com.obdeno.emanuel.AudioCacheUpdater.broadcast.ERROR");
            broadcastIntent.putExtra("com.obdeno.emanuel.extra.KEY", key);
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
