package cyralix.servo;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.UserProfile;

import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.net.URL;
import java.util.UUID;

/**
 * The app's helpers (also called Utils and AppUtils).
 */
public class AppHelper {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /** The time now as the models' dates hold it (milliseconds). */
    public static Long currentTimestamp() {
        return nowMillis();
    }

    /** The platform an account signs in from. */
    public static String getClientTag() {
        return "Android";
    }

    /** This installation's push registration id, made once and kept in the "push" prefs. */
    public static String fetchPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        if (!prefs.contains("reg_id")) prefs.edit().putString("reg_id", UUID.randomUUID().toString()).apply();
        return prefs.getString("reg_id", "");
    }

    /** Keeps the signed-in account: its JSON under "user_account" and its key id under "account_number". */
    public static void saveAccountToPrefs(SharedPreferences prefs, UserProfile account) {
        try {
            prefs.edit().putString("user_account", GsonFactory.getDefaultInstance().toString(account))
                    .putLong("account_number", account.getKey() == null || account.getKey().getId() == null ? 0 : account.getKey().getId())
                    .apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A third-party URL as the code opens it: unchanged, or, when the third-party-host setting is given,
     * moved onto that server as <setting>/<original host><path>.
     */
    public static String mapUrl(String url) throws IOException {
        if (MyApplication.thirdPartyHost == null || MyApplication.thirdPartyHost.isEmpty()) return url;
        URL original = new URL(url);
        return MyApplication.thirdPartyHost + "/" + original.getHost() + original.getFile();
    }
}
