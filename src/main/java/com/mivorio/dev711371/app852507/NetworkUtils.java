/*
 * Static queries on the active network and external storage, all reading the context stored by
 * setContext; before that is called, every network check reports no network.
 */
package com.mivorio.dev711371.app852507;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network and storage checks. Keeps the application context, which the pages hand it when they
 * are created.
 */
public class NetworkUtils {
    private static Context context;

    public static void setContext(Context context) {
        // Keeps the application context, not the page itself, so the static field does not hold on
        // to a finished activity.
        NetworkUtils.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are played from the cache only while on Wi-Fi. */
    public static boolean keepDownloads() {
        NetworkInfo info = getActiveNetwork();
        // Checks the network type only, so a connected Wi-Fi network that is metered still counts.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads start by themselves only on a network that is not metered. */
    public static boolean allowDownloads() {
        // isNetworkAvailable runs first, so getConnectivityManager is not reached while the
        // context is still null.
        return isNetworkAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork() {
        // A null context gives null, which every caller treats as no network.
        return context != null ? getConnectivityManager().getActiveNetworkInfo() : null;
    }
}
