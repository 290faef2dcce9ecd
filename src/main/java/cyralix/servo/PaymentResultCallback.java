/*
 * Receives the result of the card tokenization started by CardPaymentListener. On error it shows
 * the message and closes the progress dialog. On success it saves the entered shipping and billing
 * details to the current user, both to preferences and through AppHelper.saveAccount. It then
 * builds a PaymentRequest for the current offer and hands it to PaymentTask, which sends it and
 * closes the progress dialog when done.
 */
package cyralix.servo;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import purchase.PaymentRequest;

class PaymentResultCallback implements TokenCallback {
    final CardPaymentListener payment;
    final String name;
    final float totalAmount;
    final ProgressDialog progressDialog;

    PaymentResultCallback(CardPaymentListener listener, String string, float amount, ProgressDialog pd) {
        this.payment = listener;
        this.name = string;
        this.totalAmount = amount;
        this.progressDialog = pd;
    }

    @Override
    public void onError(Exception exception) {
        Toast.makeText(this.payment.activity.hostActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        this.progressDialog.dismiss();
    }

    @Override
    public void onSuccess(Token authToken) {
        Log.i("Rou", "Token: " + authToken.toString());
        // The addresses are read from the listener's text fields when the callback runs.
        this.payment.activity.currentUser.setShippingAddress(this.payment.shippingAddressField.getText().toString());
        this.payment.activity.currentUser.setBillingAddress(this.payment.billingAddressField.getText().toString());
        this.payment.activity.currentUser.setBillingName(this.name);
        AppHelper.saveAccountToPrefs(this.payment.activity.prefs, this.payment.activity.currentUser);
        AppHelper.saveAccount(this.payment.activity.currentUser, this.payment.activity.hostActivity.getApplicationContext());
        String desc = MyApplication.currentTag + " purchase: " + OfferDetailsActivity.currentOffer.getTitle() + " " + OfferDetailsActivity.currentOffer.getKey().getId();
        PaymentRequest request = new PaymentRequest();
        request.setBuyerEmail(this.payment.activity.currentUserId);
        request.setBuyerName(this.payment.activity.currentUserName);
        request.setBuyerId(this.payment.activity.currentUserId2);
        request.setDescription(desc);
        // Amounts are sent in cents
        request.setAmount(Math.round(this.totalAmount * 100.0f));
        // Example: a totalAmount of 12.34 becomes 1234 cents through Math.round. sellerAmount
        // comes from the listener's paidAmount, which is kept separately from the total charged.
        request.setSellerAmount(Math.round(this.payment.paidAmount * 100.0f));
        request.setSellerId(this.payment.seller.getKey().getName());
        request.setSellerName(this.payment.seller.getName());
        request.setSellerCreatorName(this.payment.seller.getCreatorName());
        request.setToken(authToken.getId());
        new PaymentTask(this).execute(new PaymentRequest[]{request});
    }
}
