package cyralix.servo;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import na.w_2;
import oa.k_2;
import purchase.PaymentRequest;

class PaymentResultCallback implements w_2 {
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
    public void a(Exception exception) {
        Toast.makeText(this.payment.activity.hostActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        this.progressDialog.dismiss();
    }

    @Override
    public void b(k_2 authToken) {
        Log.i("Rou", "Token: " + authToken.toString());
        this.payment.activity.currentUser.setShippingAddress(this.payment.shippingAddressField.getText().toString());
        this.payment.activity.currentUser.setBillingAddress(this.payment.billingAddressField.getText().toString());
        this.payment.activity.currentUser.setBillingName(this.name);
        AppHelper.saveAccountToPrefs(this.payment.activity.prefs, this.payment.activity.currentUser);
        AppHelper.saveAccount(this.payment.activity.currentUser, this.payment.activity.hostActivity.getApplicationContext());
        String desc = MyApplication.currentTag + " purchase: " + OfferDetailsActivity.currentOffer.getTitle() + " " + OfferDetailsActivity.currentOffer.getKey().getName();
        PaymentRequest request = new PaymentRequest();
        request.setBuyerEmail(this.payment.activity.currentUserId);
        request.setBuyerName(this.payment.activity.draftTitle);
        request.setBuyerId(this.payment.activity.currentUserId2);
        request.setDescription(desc);
        // Amounts are sent in cents
        request.setAmount((int) (this.totalAmount * 100.0f));
        request.setSellerAmount((int) (this.payment.paidAmount * 100.0f));
        request.setSellerId(this.payment.seller.getKey().getName());
        request.setSellerName(this.payment.seller.getName());
        request.setSellerCreatorName(this.payment.seller.getCreatorName());
        request.setToken(authToken.d());
        new PaymentTask(this).execute(new PaymentRequest[]{request});
    }
}
