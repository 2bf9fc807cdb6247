/*
 * Holds the API's base address and endpoint paths, and tells whether the device has a connected
 * network right now.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ApiConfig
{
    // A setting: a run points it at the API on its own machine
    public static String BASE_URL = "https://selfsigned.cloudwaysapps.com/";
    public static final String BALANCE_ENDPOINT = "balance";
    public static final String WITHDRAW_ENDPOINT = "withdraw";

    public static boolean isConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, and so does a network that exists
        // but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
