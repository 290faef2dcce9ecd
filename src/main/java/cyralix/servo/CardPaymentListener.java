package cyralix.servo;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.model.UserProfile;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.view.CardInputWidget;
import cyralix.offeria.R;

/**
 * "Pay" in the credit card dialog. Reads the card from the card widget; while it is not a valid card the dialog says
 * so and stays open. Otherwise the dialog closes, a progress dialog shows, and Stripe tokenises the card for a
 * PaymentResultCallback, which sends the payment: the total shown in the dialog, of which paidAmount goes to the seller.
 */
class CardPaymentListener implements View.OnClickListener {
    final OfferDetailsActivity activity;
    final EditText billingNameField;
    final CardInputWidget cardInputWidget;
    final EditText totalField;
    final EditText shippingAddressField;
    final EditText billingAddressField;
    final float paidAmount;
    final UserProfile seller;
    final Dialog dialog;
    ProgressDialog progressDialog;

    CardPaymentListener(OfferDetailsActivity activity, EditText emailField, EditText billingNameField,
            CardInputWidget cardInputWidget, EditText totalField, EditText shippingAddressField,
            EditText billingAddressField, float paidAmount, UserProfile seller, Dialog dialog) {
        this.activity = activity;
        this.billingNameField = billingNameField;
        this.cardInputWidget = cardInputWidget;
        this.totalField = totalField;
        this.shippingAddressField = shippingAddressField;
        this.billingAddressField = billingAddressField;
        this.paidAmount = paidAmount;
        this.seller = seller;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Card card = cardInputWidget.getCard();
        if (card == null) {
            ((TextView) dialog.findViewById(R.id.textViewWarning)).setText("Please check your card details.");
            return;
        }
        // The total is shown with String.format("%.2f"), so the decimal mark may be a comma.
        float total = Float.parseFloat(totalField.getText().toString().replace(',', '.'));
        dialog.dismiss();
        progressDialog = ProgressDialog.show(activity.hostActivity, "", "Processing payment...", true);
        new Stripe(activity.hostActivity, "pk_YOUR_PUBLISHABLE_KEY").createToken(card,
                new PaymentResultCallback(this, billingNameField.getText().toString(), total, progressDialog));
    }
}
