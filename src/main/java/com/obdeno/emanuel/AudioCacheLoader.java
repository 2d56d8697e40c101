/*
 * Loads a saved cache map on a worker thread and reports the outcome as a local broadcast.
 * onHandleIntent reads the file name, parses the file through AudioCacheMap.load and registers the
 * resulting map with AudioCacheService. It then sends a broadcast whose action ends in the
 * outcome, carrying the file name and the request's merge flag. The flag is passed back unchanged
 * and defaults to false.
 */
package com.obdeno.emanuel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.obdeno.emanuel.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the class prefix plus the outcome, for example ending in broadcast.LOADED.
        Intent broadcastIntent = new Intent("com.obdeno.emanuel.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obdeno.emanuel.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
