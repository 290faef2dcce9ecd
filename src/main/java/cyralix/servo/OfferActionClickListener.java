/*
 * Runs the action picked in the participant interaction dialog when its Ok button is pressed. The
 * constructor receives the dialog's widgets and the tapped participant from
 * ParticipantItemClickListener. onClick checks which radio button is checked and then shows the
 * participant's other offers, selects them as bidder, contacts them, leaves a review, starts a
 * payment app request or opens the card payment dialog. Selection and review write
 * TransactionRecord objects through AppHelper.addParticipation and then reload the offer details.
 * The offer is read from the static OfferDetailsActivity.currentOffer, and the current user from
 * the activity's currentUserId2.
 */
package cyralix.servo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

import app.model.UserProfile;
import transactions.TransactionRecord;

class OfferActionClickListener implements View.OnClickListener {
    final ParticipantItemClickListener participantListener;
    final RatingBar ratingBar;
    final EditText descriptionField;
    final Dialog dialog;
    final RadioButton showOtherOffersRadio;
    final RadioButton contactRadio;
    final RadioButton selectBidderRadio;
    final RadioButton reviewRadio;
    final RadioButton payRadio;
    final EditText totalAmountField;
    final EditText reviewField;
    final RadioButton offeriaPayRadio;
    final UserProfile participant;

    /**
     * Parameters arrive in a different order from the fields: rb0 is the show-other-offers radio
     * and rb0_ is the select-bidder radio. Swapping arguments at the call site would wire the
     * wrong actions to the buttons.
     */
    OfferActionClickListener(ParticipantItemClickListener participantListener, EditText descriptionField, EditText etTotalAmount, RadioButton rb0, UserProfile participant, RadioButton rb0_, Dialog finalDialog, RadioButton rb1, RadioButton rb2, RatingBar ratingBar3, EditText et, RadioButton rb3, RadioButton rb4) {
        this.participantListener = participantListener;
        this.descriptionField = descriptionField;
        this.totalAmountField = etTotalAmount;
        this.showOtherOffersRadio = rb0;
        this.participant = participant;
        this.selectBidderRadio = rb0_;
        this.dialog = finalDialog;
        this.contactRadio = rb1;
        this.reviewRadio = rb2;
        this.ratingBar = ratingBar3;
        this.reviewField = et;
        this.payRadio = rb3;
        this.offeriaPayRadio = rb4;
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden before any branch runs, so it is also hidden when a review check
        // below returns early.
        this.participantListener.offerActivity.hideKeyboard(this.descriptionField);
        String description = this.descriptionField.getText().toString().trim();
        // Errors from evaluating the amount text are only logged and do not stop the chosen
        // action.
        try {
            Calculator.evaluate(this.totalAmountField.getText().toString());
        } catch (Exception e) {
            Log.e("Convert numbers updateParticipant", "Exception thrown: " + e.toString());
        }
        // These two checks stand apart from the else-if chain that starts at the contact check, so
        // that chain is still evaluated after them.
        if (this.showOtherOffersRadio.isChecked()) {
            this.participantListener.offerActivity.saveOtherPerson(this.participant);
            this.participantListener.offerActivity.showOtherOffersClicked(v);
        }
        if (this.selectBidderRadio.isChecked()) {
            // Builds a selection record. The user is the current user and the participant is the
            // tapped profile, amounts are copied from that profile, and both selection flags are
            // true.
            TransactionRecord transactionRecord = new TransactionRecord();
            transactionRecord.setUserId(this.participantListener.offerActivity.currentUserId2);
            transactionRecord.setParticipantId(this.participant.getKey().getId());
            transactionRecord.setTimestamp(Long.valueOf(0));
            transactionRecord.setOfferId(OfferDetailsActivity.currentOffer.getKey().getId());
            transactionRecord.setAmount(this.participant.getDollarValue());
            transactionRecord.setPaidAmount(this.participant.getPaidAmount());
            transactionRecord.setSelectionUpdate(Boolean.valueOf(true));
            transactionRecord.setSelected(Boolean.valueOf(true));
            AppHelper.addParticipation(transactionRecord);
            this.participantListener.offerActivity.loadOfferDetails();
            Toast.makeText(this.participantListener.offerActivity, "Bidder selected!  You may need to refresh the participants list.", Toast.LENGTH_LONG).show();
            this.dialog.dismiss();
        }
        if (this.contactRadio.isChecked()) {
            // SMS is offered only when the participant allows SMS and has a non-null, non-empty
            // phone. Otherwise the message dialog opens directly. Example: sendSms true with phone
            // "" goes straight to the message dialog.
            if (!this.participant.getSendSms() || this.participant.getPhone() == null || this.participant.getPhone().isEmpty()) {
                this.participantListener.offerActivity.showMessageDialog(this.participant);
            } else {
                // This prompt has three buttons. The neutral button opens the message dialog, the
                // negative button starts an SMS intent, and the positive Cancel button only closes
                // the prompt.
                new AlertDialog.Builder(this.participantListener.offerActivity.hostActivity).setTitle("Contact Participant").setMessage("How would you like to contact this participant?").setNeutralButton("Via Message", new MessageContactListener(this)).setNegativeButton("Via SMS", new SmsContactListener(this)).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
            // The interaction dialog is dismissed in both contact paths. The contact prompt stays
            // up on its own until the user picks a button.
            this.dialog.dismiss();
        } else if (this.reviewRadio.isChecked()) {
            // Review checks run in order. The rating must be non-zero, the trimmed text must be 6
            // to 120 characters, and the current user's own record must have no positive
            // dateLeftReview. Each failure shows a toast and returns with the dialog still open.
            if (this.ratingBar.getRating() == 0.0f) {
                Toast.makeText(this.participantListener.offerActivity.hostActivity, "Please select a rating first!", Toast.LENGTH_LONG).show();
                return;
            }
            String review = this.reviewField.getText().toString().trim();
            // Example: a trimmed review of 5 characters is rejected here, 6 characters passes, and
            // 121 characters is caught by the next check, whose toast reports the current length.
            if (review.length() <= 5) {
                Toast.makeText(this.participantListener.offerActivity.hostActivity, "Review too short!", Toast.LENGTH_LONG).show();
                return;
            } else if (review.length() > 120) {
                Toast.makeText(this.participantListener.offerActivity.hostActivity, "Review can be 120 characters maximum.\nCurrently " + review.length(), Toast.LENGTH_LONG).show();
                return;
            } else if (this.participantListener.offerActivity.findParticipantById(this.participantListener.offerActivity.currentUserId2).getDateLeftReview() != null && this.participantListener.offerActivity.findParticipantById(this.participantListener.offerActivity.currentUserId2).getDateLeftReview().longValue() > 0) {
                Toast.makeText(this.participantListener.offerActivity.hostActivity, "It looks like you've already left a review for this offer.", Toast.LENGTH_LONG).show();
                return;
            } else {
                // The first record attaches the rating and the review text, prefixed with the
                // reviewer's name, to the participant being rated. selectionUpdate is false, and
                // the participant's selected flag is copied unchanged.
                TransactionRecord transactionRecord2 = new TransactionRecord();
                transactionRecord2.setUserId(this.participantListener.offerActivity.currentUserId2);
                transactionRecord2.setParticipantId(this.participant.getKey().getId());
                transactionRecord2.setTimestamp(Long.valueOf(0));
                transactionRecord2.setOfferId(OfferDetailsActivity.currentOffer.getKey().getId());
                transactionRecord2.setAmount(this.participant.getDollarValue());
                transactionRecord2.setPaidAmount(this.participant.getPaidAmount());
                transactionRecord2.setSelectionUpdate(Boolean.valueOf(false));
                transactionRecord2.setSelected(this.participant.getSelected());
                transactionRecord2.setRating(Float.valueOf(this.ratingBar.getRating()));
                transactionRecord2.setReview("Review left by " + this.participantListener.offerActivity.currentUserName + ": " + review);
                AppHelper.addParticipation(transactionRecord2);
                // Marks on the current user's own record that a review has been left
                TransactionRecord transactionRecord3 = new TransactionRecord();
                // participantId equals userId here, so this record targets the reviewer's own
                // participation. The dateLeftReview it sets is what the duplicate check above
                // reads on the next attempt.
                transactionRecord3.setUserId(this.participantListener.offerActivity.currentUserId2);
                transactionRecord3.setParticipantId(this.participantListener.offerActivity.currentUserId2);
                transactionRecord3.setTimestamp(Long.valueOf(0));
                transactionRecord3.setOfferId(OfferDetailsActivity.currentOffer.getKey().getId());
                transactionRecord3.setSelectionUpdate(Boolean.valueOf(false));
                transactionRecord3.setSelected(Boolean.valueOf(true));
                transactionRecord3.setDateLeftReview(AppHelper.currentTimestamp());
                AppHelper.addParticipation(transactionRecord3);
                // The participant's counters are updated before the account is saved. The count
                // goes up by one, rating is set to this latest value, and cumRatings adds it.
                // Example: 2 ratings summing 7.0 plus a new 4.0 give numRatings 3, rating 4.0 and
                // cumRatings 11.0.
                this.participant.setNumRatings(Integer.valueOf(this.participant.getNumRatings().intValue() + 1));
                this.participant.setRating(Float.valueOf(this.ratingBar.getRating()));
                this.participant.setCumRatings(this.participant.getCumRatings() + this.ratingBar.getRating());
                AppHelper.saveAccount(this.participant, this.participantListener.offerActivity.hostActivity.getApplicationContext());
                this.participantListener.offerActivity.loadOfferDetails();
                Toast.makeText(this.participantListener.offerActivity, "Thank you for your feedback!", Toast.LENGTH_LONG).show();
                this.dialog.dismiss();
            }
        } else if (this.payRadio.isChecked()) {
            // The note text is cut to at most 160 characters before it is passed to the payment
            // intent.
            String sms = String.valueOf("Hi " + this.participant.getCreatorName() + ", below is the amount of the " + MyApplication.currentTag + " offer: " + OfferDetailsActivity.currentOffer.getTitle());
            if (sms.length() > 160) {
                sms = sms.toString().substring(0, 160);
            }
            // The amount is the tapped participant's dollar value if that participant is selected,
            // otherwise the current user's own dollar value, formatted to two decimals. Example: a
            // selected participant with 12.5 gives "12.50".
            float tmp = this.participantListener.offerActivity.findParticipantById(this.participantListener.offerActivity.currentUserId2).getDollarValue();
            String paymentString = String.format("%.2f", new Object[]{Float.valueOf(this.participant.getSelected().booleanValue() ? this.participant.getDollarValue() : tmp)});
            // The last argument is "pay" when the current user is not the offer creator and
            // "charge" when they are.
            Intent request = PaymentIntents.createPaymentIntent("YOUR_APP_ID", "Restaurant Easy Pay", this.participant.getName(), paymentString, sms, !this.participantListener.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId()) ? "pay" : "charge");
            // The payment app's result comes back to the activity's onActivityResult with request
            // code 103.
            this.participantListener.offerActivity.startActivityForResult(request, 103);
            this.dialog.dismiss();
        } else if (this.offeriaPayRadio.isChecked()) {
            // The card payment amount defaults to the current user's own dollar value. It switches
            // to the tapped participant's value when the activity reports the offer as promoted.
            float tmp = this.participantListener.offerActivity.findParticipantById(this.participantListener.offerActivity.currentUserId2).getDollarValue();
            if (this.participantListener.offerActivity.isPromoted()) {
                tmp = this.participant.getDollarValue();
            }
            this.participantListener.offerActivity.showCreditCardDialog(tmp, this.participant);
            this.dialog.dismiss();
        }
    }
}
