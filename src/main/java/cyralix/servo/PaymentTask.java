/*
 * Sends a PaymentRequest to the payment service off the main thread and reports the outcome on the
 * main thread. doInBackground builds a client for each call and returns the service's reply, or
 * null when the call throws. onPostExecute counts only a reply with status SUCCESS as paid. In
 * that case it notifies the seller, an admin address and the buyer, posts an offer message and
 * shows a confirmation. A DECLINED status gets its own toast, and any other result shows a generic
 * failure toast.
 */
package cyralix.servo;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import payment.PaymentClient;
import purchase.PaymentRequest;

class PaymentTask extends AsyncTask<PaymentRequest, Void, PaymentRequest> {
    final PaymentResultCallback callback;

    PaymentTask(PaymentResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PaymentRequest doInBackground(PaymentRequest... params) {
        // Only the first request is sent, and the caller passes exactly one.
        PaymentRequest request = params[0];
        PaymentClient.Builder builder = RequestHelper.configureRequest(new PaymentClient.Builder(new NetHttpTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
        builder.setApplicationName(MyApplication.currentTag);
        PaymentClient paymentClient = builder.build();
        try {
            // Any exception from the network or the service becomes a null result, which
            // onPostExecute reports as a failed order.
            return paymentClient.purchase(request).setPrettyPrint(Boolean.valueOf(false)).execute();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(PaymentRequest request) {
        Log.i("Rou", "Purchase result: " + request);
        // A null reply short-circuits here before getStatus is called on it.
        if (request == null || !request.getStatus().equals("SUCCESS")) {
            Log.e("Rou", "Payment status: " + (request == null ? null : request.getStatus()));
            if (request != null && request.getStatus().equals("DECLINED")) {
                Toast.makeText(this.callback.payment.activity.hostActivity, "Sorry, your credit card payment has been declined or the provided information was incorrect.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.callback.payment.activity.hostActivity, "Sorry, your order has failed.", Toast.LENGTH_LONG).show();
            }
        } else {
            // The seller's note uses paidAmount, the value sent as sellerAmount. The buyer's
            // message uses totalAmount, the amount charged to the card.
            String notes = this.callback.payment.activity.currentUserName + " paid for the offer: " + OfferDetailsActivity.currentOffer.getTitle() + " (OfferiaID:" + OfferDetailsActivity.currentOffer.getKey().getId() + ") with the amount: $" + String.format("%.2f", this.callback.payment.paidAmount) + ".  You should see it deposited in your linked bank account within 5 business days.\n\nShipping address: " + this.callback.payment.activity.currentUser.getShippingAddress();
            this.callback.payment.activity.sendNotifications(notes, this.callback.payment.seller.getName());
            this.callback.payment.activity.sendNotifications("Seller: " + this.callback.payment.seller.getCreatorName() + " (" + this.callback.payment.seller.getName() + ") totalAmount paid: " + this.callback.totalAmount + "\n" + notes, "admin@mail.example");
            this.callback.payment.activity.sendNotifications("Hi " + this.callback.payment.activity.currentUserName + ", you successfully paid $" + String.format("%.2f", this.callback.totalAmount) + " for the offer: " + OfferDetailsActivity.currentOffer.getTitle() + ".  You should see it on your card statement as " + MyApplication.currentTag + " purchase.", this.callback.payment.activity.currentUserId);
            MessageSender.sendOfferMessage(notes, "", this.callback.payment.activity.currentUser, this.callback.payment.seller, OfferDetailsActivity.currentOffer.getKey().getId());
            Toast.makeText(this.callback.payment.activity.hostActivity, "Your order has been placed and charged to your card!", Toast.LENGTH_LONG).show();
            this.callback.payment.progressDialog.dismiss();
        }
        // The callback's progress dialog is dismissed after success and failure alike.
        this.callback.progressDialog.dismiss();
    }
}
