/*
 * Gets a token from the subclass's fetchToken(), reads Google's userinfo JSON with it in the
 * background, then on the main thread keeps that JSON in userInfoJson and opens HomeActivity with
 * accountName as "email_id". A null token, a non-200 answer or an IOException all give null, and
 * then nothing happens.
 */
package cyralix.servo;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The sign-in token task: gets a token with fetchToken(), reads Google's
 * userinfo for it into userInfoJson and starts HomeActivity with the account's e-mail. No token: it stops.
 */
public abstract class AuthTaskBase extends AsyncTask<Void, Void, String> {
    /**
     * Static and shared by every task, so a failed run leaves the last successful JSON in place.
     */
    public static String userInfoJson;

    protected SplashActivity activity;
    protected String accountName;
    protected String scope;

    protected AuthTaskBase(SplashActivity activity, String accountName, String scope) {
        this.activity = activity;
        this.accountName = accountName;
        this.scope = scope;
    }

    protected abstract String fetchToken() throws IOException;

    @Override
    protected String doInBackground(Void... params) {
        try {
            String token = fetchToken();
            if (token == null) return null;
            HttpURLConnection conn = (HttpURLConnection) new URL(AppHelper.mapUrl(
                    "https://www.googleapis.com/oauth2/v1/userinfo?access_token=" + token)).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logError("Userinfo answered " + conn.getResponseCode(), null);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            logError("Reading the userinfo failed: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String json) {
        // Null means no token or a failed read, so the user stays on this screen.
        if (json == null) return;
        userInfoJson = json;
        activity.startActivity(new Intent(activity, HomeActivity.class).putExtra("email_id", accountName));
    }

    protected void logError(String message, Exception e) {
        Log.e("Rou", message, e);
    }
}
