/*
 * Maps the active network reported by ConnectivityManager to one of three int codes, and
 * DBNetworkStatus wraps one such code as an object.
 */
package com.torvotro.bookshelf.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connection: 0 = not connected, 1 = Wi-Fi, 2 = mobile data.
 */
public class DBNetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as having no network.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connected network that is not Wi-Fi, Ethernet included, is reported as mobile.
        return TYPE_MOBILE;
    }

    /**
     * A connection state as reported by getConnectivityStatus.
     */
    public static class DBNetworkStatus {
        /**
         * One of the TYPE_ codes; the constructor does not check the range.
         */
        private final int status;

        public DBNetworkStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }
}
