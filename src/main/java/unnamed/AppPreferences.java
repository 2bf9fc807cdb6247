/*
 * Names the keys under which values sit in the app's default shared preferences, and reads a
 * string back by key.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

// The app's settings; its other screens write them
public class AppPreferences
{
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_BANNER_ID = "banner_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_UNIQUE_ID = "unique_id";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_APP_ID = "app_id";

    public static String getString(Context context, String key, String defaultValue)
    {
        // A key never written yields defaultValue, and a key holding a non-string value makes
        // getString throw ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
