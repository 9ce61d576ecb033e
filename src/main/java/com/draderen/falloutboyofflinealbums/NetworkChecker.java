package com.draderen.falloutboyofflinealbums;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The audio cache service hands it the
 * application's context when it is created.
 */
public final class NetworkChecker
{
    private static Context context;

    private NetworkChecker()
    {
    }

    static void setContext(Context applicationContext)
    {
        context = applicationContext;
    }

    public static boolean isConnected()
    {
        if (context == null)
        {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
