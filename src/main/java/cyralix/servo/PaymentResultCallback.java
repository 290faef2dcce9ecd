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
        Toast.makeText(this.payment.activity.thisActivity, exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        this.progressDialog.dismiss();
    }

    @Override
    public void b(k_2 authToken) {
        Log.i("Rou", "Token: " + authToken.toString());
        this.payment.activity.userAccount.setShippingAddress(this.payment.shippingAddressField.getText().toString());
        this.payment.activity.userAccount.setBillingAddress(this.payment.billingAddressField.getText().toString());
        this.payment.activity.userAccount.setBillingName(this.name);
        AppHelper.saveAccountToPrefs(this.payment.activity.preferences, this.payment.activity.userAccount);
        AppHelper.saveAccount(this.payment.activity.userAccount, this.payment.activity.thisActivity.getApplicationContext());
        String desc = MyApplication.currentTag + " purchase: " + OfferDetailsActivity.currentOffer.getTitle() + " " + OfferDetailsActivity.currentOffer.getKey().getName();
        PaymentRequest request = new PaymentRequest();
        request.setBuyerEmail(this.payment.activity.userEmail);
        request.setBuyerName(this.payment.activity.userName);
        request.setBuyerId(this.payment.activity.userId);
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
