/*
 * Answers whether the device's active network is connected. setContext must run before
 * isConnected, which has no context to ask until then.
 */
package com.alronor.app.bird.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class ConnectivityChecker {

    private static Context context;

    static void setContext(Context context) {
        // Only the application context is kept, so the static field holds on to no activity or
        // service.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
