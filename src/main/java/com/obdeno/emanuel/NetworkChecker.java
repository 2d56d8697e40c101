/*
 * Answers whether the device has a connected active network, for code holding no Context: it
 * reaches the process's Application by reflection and asks that Application's ConnectivityManager.
 */
package com.obdeno.emanuel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * The application of this process, for callers that hold no Context.
     */
    static Context getApplicationContext() {
        try {
            // Calls ActivityThread.currentApplication() statically by reflection; a missing class
            // or method becomes an IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
