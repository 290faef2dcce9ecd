/**
 * Stand-in for the payment-app switch library (Venmo's app-switch helper, shipped as source in the app's package):
 * builds the intent that opens the payment app to pay or charge someone, tells whether such an app is installed
 * (none is, unless a test installs one), and checks the signed response the app sends back: "signature.payload",
 * both base64url, the payload a JSON object {"payment_id", "note", "amount", "success"} signed with HMAC-SHA256 under
 * the app secret.
 */
package cyralix.servo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaymentIntents {
    private static final Uri PAY_CHARGE = Uri.parse("venmosdk://paycharge");

    public static Intent createPaymentIntent(String appId, String appName, String recipient, String amount, String note, String txn) {
        return new Intent(Intent.ACTION_VIEW, PAY_CHARGE.buildUpon()
                .appendQueryParameter("txn", txn)
                .appendQueryParameter("recipients", recipient)
                .appendQueryParameter("amount", amount)
                .appendQueryParameter("note", note)
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("app_name", appName)
                .appendQueryParameter("client", "android")
                .build());
    }

    public static boolean isPaymentAppInstalled(Context context) {
        return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, PAY_CHARGE), 0).isEmpty();
    }

    public SignedResponse sign(String signedRequest, String secret) {
        String[] parts = signedRequest.split("\\.", 2);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal(parts[1].getBytes(StandardCharsets.UTF_8));
            boolean valid = MessageDigest.isEqual(expected, Base64.decode(parts[0], Base64.URL_SAFE));
            return new SignedResponse(valid, new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new SignedResponse(false, new JSONObject());
        }
    }

    public static class SignedResponse {
        private final boolean valid;
        private final JSONObject payload;

        SignedResponse(boolean valid, JSONObject payload) {
            this.valid = valid;
            this.payload = payload;
        }

        /** "1" for a payment the app reports as made, under a valid signature; else "0". */
        public String getStatus() {
            return valid ? payload.optString("success", "0") : "0";
        }

        public boolean verify() {
            return valid;
        }

        /** The id of the completed payment, null unless it was made under a valid signature. */
        public String complete() {
            return "1".equals(getStatus()) ? payload.optString("payment_id", null) : null;
        }
    }
}
