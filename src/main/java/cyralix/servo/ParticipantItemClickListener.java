/*
 * Decides what happens when a row in the offer's participant list is tapped and, in the allowed
 * cases, builds the interaction dialog. The row id indexes the activity's participants list.
 * Checks run in this order: sign-in needed, tapping oneself, whether the user may interact
 * (account loaded or tapped row is the offer creator), then offer type and who is creator or
 * selected. The dialog's radio buttons are shown, hidden or disabled to fit both users' roles. Its
 * Ok and Cancel buttons get an OfferActionClickListener and a DialogCancelListener, which carry
 * out the choice.
 */
package cyralix.servo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.UserProfile;
import cyralix.offeria.R;

/**
 * Every handler created here reaches through this activity for user ids, participant lookups,
 * dialogs and toasts.
 */
class ParticipantItemClickListener implements AdapterView.OnItemClickListener {
    final OfferDetailsActivity offerActivity;

    ParticipantItemClickListener(OfferDetailsActivity offerActivity) {
        this.offerActivity = offerActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        final Dialog dialog;
        // The list id, not the position, picks the participant, so the adapter's item ids must be
        // indexes into participants.
        final UserProfile participant = this.offerActivity.participants.get((int) id);
        Log.i("Rou", "Class name = " + v.getViewTreeObserver().getClass().getName());
        Log.i("Rou", "participantsListClickListener: position=" + position + " id=" + id);
        // Sign-in is checked first, before currentUserId2 or the participant's key is compared.
        if (this.offerActivity.needsUserInfo()) {
            this.offerActivity.showSignInDialog("Please sign in to participate.  Would you like to sign in now?");
        } else if (this.offerActivity.currentUserId2.equals(participant.getKey().getId())) {
            Toast.makeText(this.offerActivity.hostActivity, "You cannot contact yourself!", Toast.LENGTH_LONG).show();
        } else if (this.offerActivity.isAccountLoaded() || participant.getKey().getId().equals(OfferDetailsActivity.currentOffer.getCreatorId())) {
            // For offers of type 600, the tap goes straight to contactParticipant with no dialog.
            if (OfferDetailsActivity.currentOffer.getType().intValue() == 600) {
                this.offerActivity.contactParticipant(participant);
            } else {
                // A user who has no participant record, or is not selected, and taps the creator's
                // row gets direct contact instead of the dialog.
                if ((this.offerActivity.findParticipantById(this.offerActivity.currentUserId2) == null || !this.offerActivity.findParticipantById(this.offerActivity.currentUserId2).getSelected()) && participant.getKey().getId().equals(OfferDetailsActivity.currentOffer.getCreatorId())) {
                    this.offerActivity.contactParticipant(participant);
                } else if ((this.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId()) || !this.offerActivity.findParticipantById(this.offerActivity.currentUserId2).getSelected()) || participant.getKey().getId().equals(OfferDetailsActivity.currentOffer.getCreatorId())) {
                    // The dialog opens only for the creator or a selected participant. Example: an
                    // unselected bidder tapping another bidder's row skips 237, passes 239 and
                    // ends in the warning alert below.
                    if (this.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId()) || this.offerActivity.findParticipantById(this.offerActivity.currentUserId2).getSelected()) {
                        // One custom_dialog layout serves every action, and the code below hides
                        // the fields this flow does not use.
                        dialog = new androidx.appcompat.app.AppCompatDialog(v.getContext());
                        dialog.setContentView(R.layout.custom_dialog);
                        dialog.setTitle("Interact");
                        TextView title = (TextView) dialog.findViewById(R.id.title);
                        MainActivity.centerTextView(title);
                        ((TextView) dialog.findViewById(R.id.textViewWarning)).setText("");
                        ((TextView) dialog.findViewById(R.id.textView1)).setText("You can do one of the following options:");
                        ((TextView) dialog.findViewById(R.id.textView2)).setText("How much would you like to pay to the table lead now?  You can pay up to $150.00 per transaction.");
                        ((TextView) dialog.findViewById(R.id.textView2)).setVisibility(View.GONE);
                        ((TextView) dialog.findViewById(R.id.textView3)).setVisibility(View.GONE);
                        final EditText descriptionField = (EditText) dialog.findViewById(R.id.description);
                        descriptionField.setEnabled(false);
                        descriptionField.setVisibility(View.GONE);
                        // Although hidden and disabled, the description field still carries a
                        // value read from the creator's participant record. It is also the field
                        // whose keyboard both button handlers hide.
                        descriptionField.setText(this.offerActivity.findParticipantById(OfferDetailsActivity.currentOffer.getCreatorId()).getPayPal());
                        // The notes field is reused as the review text box and stays disabled
                        // until the review radio is clicked.
                        final EditText notesField = (EditText) dialog.findViewById(R.id.notes);
                        notesField.setHint("Enter your review here (up to 120 characters)");
                        notesField.setVisibility(View.VISIBLE);
                        final EditText totalAmountField = (EditText) dialog.findViewById(R.id.totalAmount);
                        totalAmountField.setVisibility(View.GONE);
                        EditText paidAmountField = (EditText) dialog.findViewById(R.id.paidAmount);
                        paidAmountField.setVisibility(View.GONE);
                        RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
                        rg.setVisibility(View.VISIBLE);
                        // clearCheck leaves no option in the group preselected when the dialog
                        // opens.
                        rg.clearCheck();
                        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar1);
                        // The tint targets layer 2 of the rating bar's drawable. If the drawable
                        // is not a LayerDrawable with that layer, the exception is printed and the
                        // bar keeps its default look.
                        try {
                            ((LayerDrawable) ratingBar.getProgressDrawable()).getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ratingBar.setVisibility(View.VISIBLE);
                        final RadioButton showOtherOffersRadio = (RadioButton) dialog.findViewById(R.id.radioViewProfile);
                        final RadioButton selectBidderRadio = (RadioButton) dialog.findViewById(R.id.radio0);
                        final RadioButton contactRadio = (RadioButton) dialog.findViewById(R.id.radio1);
                        final RadioButton reviewRadio = (RadioButton) dialog.findViewById(R.id.radio2);
                        final RadioButton payRadio = (RadioButton) dialog.findViewById(R.id.radio3);
                        final RadioButton offeriaPayRadio = (RadioButton) dialog.findViewById(R.id.radio4);
                        // Both branches leave the rating bar and notes disabled. A selected
                        // participant loses the select-bidder option, while an unselected one
                        // keeps it enabled.
                        if (participant.getSelected()) {
                            ratingBar.setEnabled(false);
                            notesField.setEnabled(false);
                            selectBidderRadio.setVisibility(View.GONE);
                            reviewRadio.setEnabled(true);
                        } else {
                            ratingBar.setEnabled(false);
                            notesField.setEnabled(false);
                            selectBidderRadio.setEnabled(true);
                            reviewRadio.setEnabled(true);
                        }
                        // Only the offer creator sees the show-other-offers option.
                        if (this.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId())) {
                            showOtherOffersRadio.setVisibility(View.VISIBLE);
                        }
                        // The creator cannot use the payment app option with an unselected
                        // participant. The option is hidden entirely when no payment app is
                        // installed.
                        if (this.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId()) && !participant.getSelected()) {
                            payRadio.setEnabled(false);
                        }
                        if (!PaymentIntents.isPaymentAppInstalled(this.offerActivity.getBaseContext())) {
                            payRadio.setVisibility(View.GONE);
                        }
                        // The card payment option appears for a selected participant who taps the
                        // creator's row on a goods or free offer. It is disabled with an
                        // explanation when the tapped profile has no bank account token.
                        if (participant.getKey().getId().equals(OfferDetailsActivity.currentOffer.getCreatorId()) && this.offerActivity.findParticipantById(this.offerActivity.currentUserId2).getSelected() && (this.offerActivity.isGoodsOffer() || this.offerActivity.isFreeOffer())) {
                            offeriaPayRadio.setVisibility(View.VISIBLE);
                            if (!AppHelper.isNullOrEmpty(participant.getPlaidBankAccountToken())) {
                                Log.i("Rou", "getPlaidBankAccountToken set");
                            } else {
                                offeriaPayRadio.setText("Pay via Offeria unavailable (seller bank account not set up)");
                                offeriaPayRadio.setEnabled(false);
                            }
                        }
                        // The same option appears for the creator who taps a selected participant
                        // on a promoted offer, with the same token check on the tapped profile.
                        if (this.offerActivity.currentUserId2.equals(OfferDetailsActivity.currentOffer.getCreatorId()) && participant.getSelected() && this.offerActivity.isPromoted()) {
                            offeriaPayRadio.setVisibility(View.VISIBLE);
                            if (!AppHelper.isNullOrEmpty(participant.getPlaidBankAccountToken())) {
                                Log.i("Rou", "getPlaidBankAccountToken set");
                            } else {
                                offeriaPayRadio.setText("Pay via Offeria unavailable (service provider bank account not set up)");
                                offeriaPayRadio.setEnabled(false);
                            }
                        }
                        // A selected current user sees the contact and review options relabelled
                        // toward the creator, and the select-bidder option is hidden.
                        if (this.offerActivity.findParticipantById(this.offerActivity.currentUserId2).getSelected()) {
                            ratingBar.setEnabled(false);
                            notesField.setEnabled(false);
                            reviewRadio.setEnabled(true);
                            selectBidderRadio.setVisibility(View.GONE);
                            contactRadio.setText("Contact the offer creator");
                            reviewRadio.setText("Rate the offer creator");
                        }
                        // Whatever the roles, the review radio ends up clickable. Only the radio
                        // listeners below turn the rating bar and notes on.
                        if (!this.offerActivity.isReviewNeeded()) {
                            ratingBar.setEnabled(false);
                            notesField.setEnabled(false);
                            reviewRadio.setEnabled(true);
                        }
                        // Each option listener toggles the review inputs. Only the review radio
                        // enables the rating bar and notes, and every other option disables them
                        // again.
                        showOtherOffersRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(false);
                                notesField.setEnabled(false);
                            }
                        });
                        selectBidderRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(false);
                                notesField.setEnabled(false);
                            }
                        });
                        contactRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(false);
                                notesField.setEnabled(false);
                            }
                        });
                        reviewRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(true);
                                notesField.setEnabled(true);
                            }
                        });
                        payRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(false);
                                notesField.setEnabled(false);
                            }
                        });
                        offeriaPayRadio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ratingBar.setEnabled(false);
                                notesField.setEnabled(false);
                            }
                        });
                        Button updateButton = (Button) dialog.findViewById(R.id.update);
                        updateButton.setText("Ok");
                        Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                        // The dialog is shown only while the host activity exists and is not
                        // finishing. The button listeners are attached either way.
                        if (!(this.offerActivity.hostActivity == null || this.offerActivity.hostActivity.isFinishing())) {
                            dialog.show();
                        }
                        // The argument order follows OfferActionClickListener's constructor, where
                        // rb0 is the show-other-offers radio and rb0_ is the select-bidder radio.
                        updateButton.setOnClickListener(new OfferActionClickListener(this, descriptionField, totalAmountField, showOtherOffersRadio, participant, selectBidderRadio, dialog, contactRadio, reviewRadio, ratingBar, notesField, payRadio, offeriaPayRadio));
                        cancelButton.setOnClickListener(new DialogCancelListener(this, descriptionField, dialog));
                    } else {
                        this.offerActivity.showAlert(this.offerActivity.getString(R.string.warning), "Only the offer creator can contact participants and choose the winning bidder.");
                    }
                } else {
                    Toast.makeText(this.offerActivity.hostActivity, "You can only contact the offer creator.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (OfferDetailsActivity.currentOffer.getType().intValue() == 600) {
            // A user who may not interact gets one of two warnings, chosen by whether the offer
            // type is 600.
            this.offerActivity.showAlert(this.offerActivity.getString(R.string.warning), "You are not a participant on this group or event.  You can join to participate.  You can also contact the group creator.");
        } else {
            this.offerActivity.showAlert(this.offerActivity.getString(R.string.warning), "You are not a participant on this offer.  Place a bid to participate!  You can only contact the offer creator.");
        }
    }
}
