package lex.trancemusic.biz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {

    /** the application context, handed over by AudioCacheService.onCreate */
    static Context context;

    private NetworkUtil() {
    }

    /** whether the device is connected to a network */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
