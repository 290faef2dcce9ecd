package cyralix.servo;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import base.HostActivity;
import base.MessageDialog;
import com.stripe.android.view.CardInputWidget;
import cyralix.offeria.R;
import java.util.ArrayList;
import java.util.List;
import location.DistanceItem;
import offer.Offer;
import participation.TransactionRecord;
import app.model.UserProfile;
import ticket.TicketResponse;

public class OfferDetailsActivity extends HostActivity  {

    public static Offer currentOffer;
    int currentCount;
    TextView firstTextView;
    TextView secondTextView;
    Dialog dialog = null;
    Bitmap[] myBitmaps;
    float currentScale;
    Activity hostActivity;
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryIds;

    SharedPreferences preferences;

    List<UserProfile> participants = new ArrayList<UserProfile>();

    private List<TicketResponse> photos = new ArrayList<TicketResponse>();
    private List<DistanceItem> googleMarkers = null;

    private LocationProvider locationHelper = LocationProvider.getInstance();

    String currentUserId = "";
    String draftTitle = "";
    Long currentUserId2;
    UserProfile currentUser = null;
    int currentPosition = 0;

    public void addBidClicked(View view) {

        if (needsUserInfo()) {
            showSignInDialog("");
            return;
        }

        if (currentOffer.isSold() != null && currentOffer.isSold()) {
            showAlert(getString(R.string.warning), "This item is marked as sold!  You cannot place a bid on it or buy it anymore.");
            return;
        }

        if (currentOffer.isUnavailable() != null && currentOffer.isUnavailable()) {
            showAlert(getString(R.string.warning), "This person is currently unavailable!  So you cannot place a bid.");
            return;
        }

        if (participants == null || participants.size() == 0) {
            showAlert(getString(R.string.warning), "Failed to retrieve offer participants.");
            return;
        }

        if (isGoodsOffer() && isAccountLoaded() && findOfferById(currentUserId2).getSelected() && !hasQuantity()) {
            showAlert(getString(R.string.warning), "You cannot change your bid once it is accepted.");
            return;
        }

        if (currentOffer.getCategoryId() == 600 && participants.size() >= 20) {
            showAlert("Sorry!", "You cannot join this group or event anymore because it has reached its maximum capaciity of 20 participants.");
            return;
        }

        if (needsPayment()) {
            buyingAgreement(view);
            return;
        }

        if (!MainActivity.checkLocationForPosting(hostActivity, locationHelper, currentOffer.getCategoryId() == 600))
            return;

        if(isTooFarAway(null))
            return;

        // Category 600 holds groups and events: joining or leaving instead of bidding
        if (currentOffer.getCategoryId() == 600) {

            if (!isAccountLoaded()) {

                if (!Utils.isNullOrEmpty(currentOffer.getPassword())) {

                    final MessageDialog passwordDialog = new MessageDialog(hostActivity);
                    passwordDialog.setContentView(R.layout.custom_dialog);
                    passwordDialog.setTitle("Private Group or Event");

                    MainActivity.centerTextView((TextView) passwordDialog.findViewById(R.id.title));

                    ((TextView) passwordDialog.findViewById(R.id.textView1)).setText("This group or event is password protected.  Please ask its password from its creator and enter below.");
                    ((TextView) passwordDialog.findViewById(R.id.textView2)).setVisibility(View.GONE);
                    ((TextView) passwordDialog.findViewById(R.id.textView3)).setVisibility(View.GONE);

                    final EditText passwordField = (EditText) passwordDialog.findViewById(R.id.description);
                    passwordField.setVisibility(View.VISIBLE);
                    passwordField.setText("");
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                    ((EditText) passwordDialog.findViewById(R.id.totalAmount)).setVisibility(View.GONE);
                    ((EditText) passwordDialog.findViewById(R.id.paidAmount)).setVisibility(View.GONE);

                    Button okButton = (Button) passwordDialog.findViewById(R.id.update);
                    okButton.setText("Join");

                    Button cancelButton = (Button) passwordDialog.findViewById(R.id.cancel);

                    passwordDialog.show();

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!passwordField.getText().toString().trim().equals(currentOffer.getPassword())) {
                                Toast.makeText(OfferDetailsActivity.this, "Wrong password!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            joinGroup();

                            hideKeyboard(passwordField);

                            passwordDialog.dismiss();
                        }
                    });

                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            hideKeyboard(passwordField);

                            passwordDialog.dismiss();
                        }
                    });

                } else {
                    joinGroup();
                }

            } else {

                Utils.removeParticipation(findOfferById(currentUserId2).getParticipation());

                loadOfferDetails();

                Toast.makeText(hostActivity, "You've left this group or event.", Toast.LENGTH_LONG).show();
            }

            return;
        }
        else if (currentOffer.getCategoryId() == 209) {
            showRequestDialog();
            return;
        }

        final MessageDialog bidDialog = new MessageDialog(view.getContext());

        bidDialog.setContentView(R.layout.bid_dialog);
        bidDialog.setTitle("Place a Bid");
        bidDialog.setCancelable(false);

        MainActivity.centerTextView((TextView) bidDialog.findViewById(R.id.title));
        ((TextView) bidDialog.findViewById(R.id.textViewWarning)).setText("");
        bidDialog.findViewById(R.id.imageView1).setVisibility(View.GONE);
        ((TextView) bidDialog.findViewById(R.id.textView1)).setVisibility(View.GONE);

        final EditText descriptionField = (EditText) bidDialog.findViewById(R.id.description);
        descriptionField.setText(currentUserId);
        descriptionField.setVisibility(View.GONE);
        descriptionField.setEnabled(false);

        ((TextView) bidDialog.findViewById(R.id.textViewName)).setVisibility(View.VISIBLE);
        ((TextView) bidDialog.findViewById(R.id.textViewName)).setText("Bidding as:");

        final EditText notesField = (EditText) bidDialog.findViewById(R.id.notes);
        notesField.setText(draftTitle);
        notesField.setVisibility(View.VISIBLE);
        notesField.setEnabled(false);

        ((TextView) bidDialog.findViewById(R.id.textViewPhone)).setVisibility(View.GONE);
        final EditText phoneField = (EditText) bidDialog.findViewById(R.id.phone);
        phoneField.setVisibility(View.GONE);

        final EditText totalAmountField = (EditText) bidDialog.findViewById(R.id.totalAmount);


        ((TextView) bidDialog.findViewById(R.id.textView3)).setVisibility(View.GONE);
        final EditText paidAmountField = (EditText) bidDialog.findViewById(R.id.paidAmount);
        paidAmountField.setVisibility(View.GONE);
        Button okButton = (Button) bidDialog.findViewById(R.id.update);
        Button cancelButton = (Button) bidDialog.findViewById(R.id.cancel);

        bidDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideKeyboard(descriptionField);
                String bidder = descriptionField.getText().toString().trim().toLowerCase();

                if (bidder.isEmpty() || !Utils.isValidEmail(bidder)) {
                    Toast.makeText(OfferDetailsActivity.this, "Invalid email address!", Toast.LENGTH_LONG).show();
                    return;
                }

                final String message = notesField.getText().toString().trim();
                String contact = phoneField.getText().toString().trim();
                float enterAmount = 0;

                try {
                    enterAmount = (float) NumberUtils.parseFloat(totalAmountField.getText().toString());
                } catch (Exception ex) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + ex.toString());
                }

                if (enterAmount < 1 && !categoryNames.get(categoryIds.indexOf(currentOffer.getCategoryId())).equals("Free Items")) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount must be greater or equal to $1.00!", Toast.LENGTH_LONG).show();
                    return;
                }

                if (enterAmount >= 100000f) {
                    Toast.makeText(OfferDetailsActivity.this, "Bid amount too large!", Toast.LENGTH_LONG).show();
                    return;
                }

                final float amount = enterAmount;

                if (currentOffer.isFirmPrice() != null && currentOffer.getPrice() != null) {
                    if (currentOffer.isFirmPrice() && amount < currentOffer.getPrice()) {
                        Toast.makeText(OfferDetailsActivity.this, "The price is firm!  Please raise your bid.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                float paid;

                try {
                    paid = (float) NumberUtils.parseFloat(paidAmountField.getText().toString());
                } catch (Exception ex) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + ex.toString());
                    paid = 0f;
                }

                // Set paid as "0" for free items

                float bidPayment = paid;

                if (categoryNames.get(categoryIds.indexOf(currentOffer.getCategoryId())).equals("Free Items")) {
                    bidPayment = 0f;
                }

                if (participants == null || participants.size() == 0) {
                    Toast.makeText(OfferDetailsActivity.this.hostActivity, "The participants information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                TransactionRecord newPart = new TransactionRecord();

                newPart.setBuyerId(currentUserId2);
                newPart.setSellerId(currentUserId2);
                newPart.setPaymentStatus(0L);
                newPart.setOfferId(currentOffer.getKey().getId());
                newPart.setAmount(amount);
                newPart.setAmountPaid(bidPayment);
                newPart.setAccepted(true);
                newPart.setPending(false);

                Utils.addParticipation(newPart);

                loadOfferDetails();

                Toast.makeText(OfferDetailsActivity.this, "Your bid has been placed!  You may need to refresh the participants' list.", Toast.LENGTH_LONG).show();

                String bidAmount = String.format("%.2f", amount);

                MessageSender.sendOfferMessage("Hi " + participants.get(0).getCreatorName() + ", I placed a bid on the offer: "
                        + currentOffer.getTitle() + " which you created with the bid amount: $" + bidAmount,
                        "", currentUser, participants.get(0), currentOffer.getKey().getId());

                bidDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideKeyboard(descriptionField);

                bidDialog.dismiss();
            }
        });
    }


    public void buyingAgreement(final View view) {

        if (isTooFarAway(null))
            return;

        if (!Utils.isNullOrEmpty(findOfferById(currentOffer.getSellerId()).getPlaidBankAccountToken())) {
            showCreditCardDialog(currentOffer.getPrice(), findOfferById(currentOffer.getSellerId()));
            return;
        }

        final float priceInt = (float) (currentOffer.getPrice() == null ? 0f : currentOffer.getPrice());

        final MessageDialog creditCardDialog = new MessageDialog(hostActivity);

        creditCardDialog.setContentView(R.layout.credit_card_dialog);
        creditCardDialog.setTitle("Place An Order");


        MainActivity.centerTextView((TextView) creditCardDialog.findViewById(R.id.title));
        CardInputWidget mCardInputWidget = (CardInputWidget) creditCardDialog.findViewById(R.id.card_input_widget);
        mCardInputWidget.setVisibility(View.GONE);
        ((TextView) creditCardDialog.findViewById(R.id.textViewWarning)).setText("");
        ((TextView) creditCardDialog.findViewById(R.id.textView1)).setVisibility(View.GONE);

        final EditText descriptionField = (EditText) creditCardDialog.findViewById(R.id.description);
        descriptionField.setText(currentUserId);
        descriptionField.setEnabled(false);
        descriptionField.setVisibility(View.GONE);

        ((TextView) creditCardDialog.findViewById(R.id.textViewName)).setVisibility(View.VISIBLE);
        ((TextView) creditCardDialog.findViewById(R.id.textViewName)).setText("You are placing an order on the offer: " + currentOffer.getTitle()
                + ".  The seller has not linked their bank account information with us.  You can pay the seller directly after they contact you with payment instructions.  \n");

        final EditText notesField = (EditText) creditCardDialog.findViewById(R.id.notesEdit);
        notesField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        notesField.setVisibility(View.VISIBLE);
        notesField.setEnabled(true);

        creditCardDialog.findViewById(R.id.notesEditOuter).setVisibility(View.VISIBLE);

        final TextView billingAddressTextView = (TextView) creditCardDialog.findViewById(R.id.billingAddressTextView);
        billingAddressTextView.setVisibility(View.GONE);

        final EditText billingAddressEditText;
        billingAddressEditText = (EditText) creditCardDialog.findViewById(R.id.billingAddressEditText);
        billingAddressEditText.setText(currentUser.getBillingAddress());
        billingAddressEditText.setVisibility(View.GONE);
        billingAddressEditText.setEnabled(true);

        final TextView shippingAddressTextView = (TextView) creditCardDialog.findViewById(R.id.shippingAddressTextView);
        shippingAddressTextView.setVisibility(View.GONE);

        final EditText shippingAddressEditText;
        shippingAddressEditText = (EditText) creditCardDialog.findViewById(R.id.shippingAddressEditText);
        shippingAddressEditText.setText(currentUser.getShippingAddress());
        shippingAddressEditText.setVisibility(View.VISIBLE);
        shippingAddressEditText.setEnabled(true);

        creditCardDialog.findViewById(R.id.shippingAddressEditTextOuter).setVisibility(View.VISIBLE);

        ((TextView) creditCardDialog.findViewById(R.id.textView2)).setText("Total amount (in USD)");

        final EditText totalAmountField = (EditText) creditCardDialog.findViewById(R.id.totalAmount);
        final float chargeAmount = priceInt;
        totalAmountField.setText(String.format("%.2f", chargeAmount));
        totalAmountField.setGravity(Gravity.CENTER_HORIZONTAL);
        totalAmountField.setTypeface(null, Typeface.BOLD);
        totalAmountField.setEnabled(false);

        if (chargeAmount < 1) {
            Toast.makeText(hostActivity, "Price cannot be less than $1.00", Toast.LENGTH_LONG).show();
            return;
        }

        ((TextView) creditCardDialog.findViewById(R.id.textView3)).setVisibility(View.GONE);
        ((TextView) creditCardDialog.findViewById(R.id.textView3)).setText("CVV number");
        creditCardDialog.findViewById(R.id.expiryLinearLayout).setVisibility(View.GONE);

        Button okButton = (Button) creditCardDialog.findViewById(R.id.update);
        okButton.setText("Submit");

        Button cancelButton = (Button) creditCardDialog.findViewById(R.id.cancel);

        creditCardDialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideKeyboard(descriptionField);

                String bidder = descriptionField.getText().toString().trim().toLowerCase();
                final String notes = notesField.getText().toString().trim();

                float enterAmount = 0;

                try {
                    enterAmount = (float) NumberUtils.parseFloat(totalAmountField.getText().toString());
                } catch (Exception ex) {
                    Log.e("Convert numbers addParticipant", "Exception thrown: " + ex.toString());
                }

                if (enterAmount <= 0) {
                    Toast.makeText(hostActivity, "Amount must be greater than $0.00!", Toast.LENGTH_LONG).show();
                    return;
                }

                final float amount = enterAmount;

                if (participants == null || participants.size() == 0) {
                    Toast.makeText(hostActivity, "The seller information could not be loaded.  Please try again later.", Toast.LENGTH_LONG).show();
                    return;
                }

                currentUser.setShippingAddress(shippingAddressEditText.getText().toString());
                Utils.saveAccountToPrefs(preferences, currentUser);
                Utils.saveAccount(currentUser, hostActivity.getApplicationContext());

                String description = "Hi " + currentOffer.getSellerName() + ", \n\n"
                        + draftTitle + " placed an order on your offer: " + currentOffer.getTitle()
                        + " (OfferiaID:" + currentOffer.getKey().getId() + ") with the amount: $" + String.format("%.2f", amount)
                        + " If you have set up your bank account information, they can directly pay you via credit card."
                        + (notes.isEmpty() ? "" : " \n\nSpecial notes: " + notes)
                        + " \n\nShipping address: " + currentUser.getShippingAddress();

                sendNotifications(description + " \n\nPlease contact them directly as soon as possible with payment instructions.\n\n", currentOffer.getSellerEmail());
                sendNotifications("Hi " + draftTitle + ", \n\nYou placed an order on the offer: " + currentOffer.getTitle()
                        + " (OfferiaID:" + currentOffer.getKey().getId() + ") for $" + String.format("%.2f", amount)
                        + ".  The seller will be in contact with you soon with payment instructions."
                        + (notes.isEmpty() ? "" : "\n\nSpecial notes: " + notes)
                        + "\n\nShipping address: " + currentUser.getShippingAddress(), currentUserId);

                MessageSender.sendOfferMessage(description, "", currentUser, participants.get(0), currentOffer.getKey().getId());

                Toast.makeText(hostActivity, "Your order has been forwarded to the seller.", Toast.LENGTH_LONG).show();

                TransactionRecord newPart = new TransactionRecord();

                newPart.setBuyerId(currentUserId2);
                newPart.setSellerId(currentUserId2);
                newPart.setPaymentStatus(0L);
                newPart.setOfferId(currentOffer.getKey().getId());
                newPart.setAmount(amount);
                newPart.setAmountPaid(amount);
                newPart.setAccepted(false);
                newPart.setPending(true);
                newPart.setTransactionId(-1L);

                Utils.addParticipation(newPart);

                loadOfferDetails();

                creditCardDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                hideKeyboard(descriptionField);

                creditCardDialog.dismiss();
            }
        });

    }


    public void deleteOfferClicked(View view) {

        if (currentOffer.getCategoryId() == 600) {
            confirmDelete("Are you sure you'd like to delete this group or event?");
        } else if (isFreeOffer()) {
            confirmDelete("Are you sure you'd like to delete this offer?  You can mark it as UNAVAILABLE instead.  If you" +
                    " do so, no one would be able to bid on it.");
        } else if (isPromoted()) {
            confirmDelete("Are you sure you'd like to delete this offer?");
        } else {
            confirmDelete("Are you sure you'd like to delete this offer?  If this item was sold, please consider marking it"
                    + " as SOLD instead.  No one can bid on a sold item.");
        }
    }

}
