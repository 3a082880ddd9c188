package core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the host framework's plugin helpers. Consent lives in SharedPreferences, so it lasts
 * across starts.
 */
public final class PluginUtils {
    private static final String PREFS = "plugin_agreement";
    private static final String AGREED = "agreed";

    public static void callbackCode(int code, String msg, PluginCallback call) {
        call.callback(code, msg, null);
    }

    public static void setAgreed(Context context, boolean agreed) {
        prefs(context).edit().putBoolean(AGREED, agreed).apply();
    }

    public static boolean isAgreed(Context context) {
        return prefs(context).getBoolean(AGREED, false);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
