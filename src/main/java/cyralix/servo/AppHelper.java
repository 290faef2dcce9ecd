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

    /** Stores the account on the backend, in the background (as HomeActivity registers it). */
    public static android.os.AsyncTask<?, ?, ?> saveAccount(UserProfile account, Context context) {
        return inBackground(() -> followersApi().insert(account).execute());
    }

    /** Stores a participation (or review) record on the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> addParticipation(transactions.TransactionRecord record) {
        return inBackground(() -> followersApi().addParticipation(record).execute());
    }

    /** Removes a participation from the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> removeParticipation(Long participationId) {
        return inBackground(() -> followersApi().removeParticipation(participationId).execute());
    }

    /** Stores the offer's changes on the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> updateOffer(offers.Offer offer) {
        return inBackground(() -> {
            api.SearchApi.Builder builder = RequestHelper.configureRequest(new api.SearchApi.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                    new GsonFactory(), RequestInitializers.createInitializer()));
            builder.setApplicationName(getClientTag());
            return builder.build().updateOffer(offer).execute();
        });
    }

    private static api.FollowersApi followersApi() {
        api.FollowersApi.Builder builder = RequestHelper.configureRequest(new api.FollowersApi.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                new GsonFactory(), RequestInitializers.createInitializer()));
        builder.setApplicationName(getClientTag());
        return builder.build();
    }

    /** A backend call run by an AsyncTask; a failure is logged and gives null. */
    private static android.os.AsyncTask<Void, Void, Object> inBackground(java.util.concurrent.Callable<Object> call) {
        return new android.os.AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.execute();
    }
}
