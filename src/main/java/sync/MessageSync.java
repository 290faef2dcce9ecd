/*
 * sync runs fetch on a background AsyncTask and reports true or false on the main thread. fetch
 * reads the signed-in e-mail from the UserAccount preferences and asks the server for messages
 * after the id stored under last_message_id_ plus that e-mail. For each item it writes a message
 * row and an archive row through the DataProvider URIs. The stored id advances after each item, so
 * if the loop fails midway the rows already written stay, and the next sync asks for messages
 * after the last id saved.
 */
package sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import cyralix.servo.DataProvider;
import cyralix.servo.MyApplication;

/**
 * Fetches the signed-in user's new messages (those after the last one fetched) from the server's /messages
 * into the local store: each message, and its thread marked unread unless it is the thread open at the time
 * (message_msg set, with its message_from_email). Then calls back on the main thread.
 */
public class MessageSync {
    public static AsyncTask<Void, Void, Boolean> sync(Context context, final MessageSyncCallback callback) {
        // Holds the application context rather than the caller's, so the task does not keep an
        // activity alive while it runs.
        final Context app = context.getApplicationContext();
        return new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... none) {
                try {
                    return fetch(app);
                } catch (IOException | JSONException e) {
                    Log.e("Rou", "Message sync failed", e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Runs on the main thread. false covers being signed out and any network or parse
                // error alike.
                callback.onComplete(success);
            }
        }.execute();
    }

    /** The signed-in user's e-mail (the stored account's name), or "" when signed out. */
    public static String signedInEmail(Context context) {
        String account = context.getSharedPreferences("UserAccount", Context.MODE_PRIVATE).getString("user_account", "{}");
        try {
            // optString gives "" when there is no name, so the default "{}" also yields "" for a
            // signed-out user.
            return new JSONObject(account).optString("name");
        } catch (JSONException e) {
            return "";
        }
    }

    private static boolean fetch(Context context) throws IOException, JSONException {
        String myEmail = signedInEmail(context);
        if (myEmail.isEmpty()) return false;
        SharedPreferences prefs = context.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);
        String lastKey = "last_message_id_" + myEmail;
        GenericUrl url = new GenericUrl(MyApplication.getServerUrl() + "/messages");
        url.set("email", myEmail);
        // 0 on the first sync for this e-mail. The key includes the e-mail, so each account keeps
        // its own position.
        url.set("after", prefs.getLong(lastKey, 0));
        JSONArray items = new JSONObject(new NetHttpTransport().createRequestFactory().buildGetRequest(url)
                .execute().parseAsString()).getJSONArray("items");
        ContentResolver resolver = context.getContentResolver();
        // openEmail is the sender of the open thread only while message_msg is non-empty.
        // Otherwise it is "", and threads from any non-empty sender are marked unread.
        String openEmail = prefs.getString("message_msg", "").isEmpty() ? "" : prefs.getString("message_from_email", "");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ContentValues message = new ContentValues();
            message.put("msg", item.getString("msg"));
            message.put("img", item.getString("img"));
            message.put("email", item.getString("from_email"));
            message.put("email2", myEmail);
            resolver.insert(DataProvider.getMessagesUri(), message);

            ContentValues thread = new ContentValues();
            thread.put("email", item.getString("from_email"));
            thread.put("my_email", myEmail);
            thread.put("name", item.getString("from_name"));
            thread.put("reg_id", item.getString("from_reg_id"));
            thread.put("offer_id", item.getLong("message_offer_id"));
            thread.put("last_timestamp", item.getLong("timestamp"));
            thread.put("is_unread", item.getString("from_email").equals(openEmail) ? 0 : 1);
            resolver.insert(DataProvider.getArchiveUri(), thread);
            // Saved per item and after both inserts, so a later failure in the loop does not fetch
            // the stored items again.
            prefs.edit().putLong(lastKey, item.getLong("id")).apply();
            // Set only when at least one item is stored; it is left untouched when items is empty.
            MyApplication.chatsChanged = true;
        }
        return true;
    }
}
