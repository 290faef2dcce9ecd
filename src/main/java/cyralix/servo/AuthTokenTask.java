/*
 * Supplies the token fetch for an auth task by asking GoogleAuthUtil for a token for the account
 * and scope held by the base class. It returns null on every failure it catches. When the user
 * must grant consent, it updates a status text on the splash screen and launches the consent
 * intent.
 */
package cyralix.servo;

import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;

import cyralix.offeria.R;

import java.io.IOException;

public class AuthTokenTask extends AuthTaskBase {
    public AuthTokenTask(SplashActivity activity, String name, String scope) {
        super(activity, name, scope);
    }

    @Override
    protected String fetchToken() throws IOException {
        try {
            // We want to fetch the token we have access to
            return GoogleAuthUtil.getToken(activity, accountName, scope);
        } catch (GooglePlayServicesAvailabilityException playEx) {
            // Play Services being unavailable yields null with no message to the user.
            return null;
        } catch(UserRecoverableAuthException userAuthEx) {
            // Start the user recoverable action using the intent returned by
            // getIntent()
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((TextView) activity.findViewById(R.id.textView1)).setText("After giving permission, please press back and try again.");
                }
            });

            // The consent result comes back to the activity with request code 200.
            activity.startActivityForResult(
                    userAuthEx.getIntent(),
                    200);
            return null;
        } catch (GoogleAuthException authEx) {
            // This is likely unrecoverable.
            logError("Unrecoverable error " + authEx.getMessage(), authEx);
            return null;
        }
    }
}
