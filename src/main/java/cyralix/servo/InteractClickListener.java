/*
 * Opens the Interact dialog for the person in an open chat. From it the user can view that
 * person's profile or rate them. It reuses the shared custom_dialog layout, hiding the payment
 * fields, and shows two options with a rating bar and review field. The dialog works only when the
 * person's UserProfile is cached in MyApplication.pendingRequests. Submitting goes to
 * SubmitReviewListener, and the option buttons toggle the rating inputs through
 * DisableRatingListener and EnableRatingListener.
 */
package cyralix.servo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.UserProfile;
import base.MessageDialog;
import cyralix.offeria.R;
import offers.Offer;

class InteractClickListener
        implements View.OnClickListener
{
    /**
     * Gives the sub-listeners access to hideKeyboard and openAccountProfile.
     */
    final ChatActivity activity;
    final String email;
    /**
     * May be null when the chat has no offer, and then rating is never enabled.
     */
    final Offer offer;

    @Override
    public void onClick(final View view)
    {
        // The account must already be cached in MyApplication.pendingRequests; otherwise only a toast is
        // shown.
        if (!MyApplication.pendingRequests.containsKey(
                email))
        {
            Toast.makeText(ChatActivity.activity,
                    "Sorry, an error occurred loading the account.",
                    Toast.LENGTH_LONG).show();

            Log.e("Rou", "Account not loaded for: " +
                    email);
            return;
        }

        // Safe to dereference below because the containsKey check above returned early otherwise.
        final UserProfile otherAccount = MyApplication.pendingRequests.get(
                email);

        final Dialog dialog = new MessageDialog(ChatActivity.activity);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle("Interact");

        MainActivity.centerTextView((TextView) dialog.findViewById(R.id.title));

        final TextView warningText = (TextView) dialog.findViewById(R.id.textViewWarning);
        // Starts empty, so no warning from an earlier use of the shared layout shows.
        warningText.setText("");

        final TextView header = (TextView) dialog.
                findViewById(R.id.textView1);

        header.setText("You can do one of the following options:\n");

        final TextView subHeader = (TextView) dialog.
                findViewById(R.id.textView2);
        subHeader.setText("How much would you like to pay to the table lead now?  You can pay " +
                "up to $150.00 per transaction.");
        // The sub-header text is set but both it and textView3 are hidden, so only the header line
        // shows.
        dialog.findViewById(R.id.textView2).setVisibility(View.GONE);
        dialog.findViewById(R.id.textView3).setVisibility(View.GONE);

        // Hidden and disabled, yet still passed to the submit and cancel listeners, which use it
        // to hide the keyboard.
        final EditText description = (EditText) dialog.findViewById(R.id.description);
        description.setEnabled(false);
        description.setVisibility(View.GONE);

        final EditText notes = (EditText) dialog.findViewById(R.id.notes);
        // The hinted 6-120 characters match SubmitReviewListener, which rejects trimmed text of 5
        // or fewer, or more than 120.
        notes.setHint("Enter your review here (6-120 characters)");
        notes.setVisibility(View.VISIBLE);

        final EditText totalAmount = (EditText) dialog.findViewById(R.id.totalAmount);
        totalAmount.setVisibility(View.GONE);

        final EditText paidAmount = (EditText) dialog.findViewById(R.id.paidAmount);
        paidAmount.setVisibility(View.GONE);

        final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
        radioGroup.setVisibility(View.VISIBLE);
        // No option starts checked; SubmitReviewListener refuses to submit until one is chosen.
        radioGroup.clearCheck();

        final RatingBar ratingBar = (RatingBar) dialog.findViewById(R.id.ratingBar1);

        try
        {
            // Layer 2 of a RatingBar's progress LayerDrawable is the filled-star layer, tinted
            // yellow here. If the drawable isn't a LayerDrawable, the cast throws and only a log
            // line results.
            final LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        } catch (Throwable e)
        {
            Log.e("Rou", e.toString(), e);
        }
        ratingBar.setVisibility(View.VISIBLE);

        final RadioButton radioButton0 = (RadioButton) dialog.findViewById(R.id.radioViewProfile);
        final RadioButton radioButton1 = (RadioButton) dialog.findViewById(R.id.radio0);
        final RadioButton radioButton2 = (RadioButton) dialog.findViewById(R.id.radio1);
        final RadioButton radioButton3 = (RadioButton) dialog.findViewById(R.id.radio2);
        final RadioButton radioButton4 = (RadioButton) dialog.findViewById(R.id.radio3);
        final RadioButton radioButton5 = (RadioButton) dialog.findViewById(R.id.radio4);

        // Only radioViewProfile and radio2 are visible; radio2 is relabelled as the rate option.
        radioButton0.setText("View their profile");
        radioButton3.setText("Rate them");

        radioButton0.setVisibility(View.VISIBLE);
        radioButton1.setVisibility(View.GONE);
        radioButton2.setVisibility(View.GONE);
        radioButton3.setVisibility(View.VISIBLE);
        radioButton4.setVisibility(View.GONE);
        radioButton5.setVisibility(View.GONE);

        boolean canEnterReview = false;

        // Rating is allowed only with an offer, and only when the signed-in user created it or the
        // other account is public. For example, a null offer gives false whatever the account.
        if (offer != null &&
                (offer.getCreatorId().equals(ChatActivity.myId) ||
                        otherAccount.isPublic()))
        {
            canEnterReview = true;
        }

        // Rating is only possible for the offer's creator or a public account,
        // and only if no review was left yet.
        if (!(canEnterReview))
        {
            radioButton3.setEnabled(false);
            ratingBar.setEnabled(false);
            notes.setEnabled(false);
        }

        // An existing review is shown read-only with its stored rating and text, and the rate
        // option stays disabled.
        if (canEnterReview &&
                !(AppHelper.isNullOrEmpty(otherAccount.getReview())))
        {
            radioButton3.setEnabled(false);
            ratingBar.setEnabled(false);
            notes.setEnabled(false);

            ratingBar.setRating(otherAccount.getRating());
            notes.setText(otherAccount.getReview());
        }

        // Because the rate option is disabled whenever rating isn't allowed, EnableRatingListener
        // can't re-enable the inputs in that case.
        radioButton0.setOnClickListener(new DisableRatingListener(InteractClickListener.this,
                ratingBar, notes));

        radioButton3.setOnClickListener(new EnableRatingListener(InteractClickListener.this,
                ratingBar, notes));

        final Button updateButton = (Button) dialog.findViewById(R.id.update);
        updateButton.setText(R.string.ok);

        final Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

        // The dialog is shown only while the activity is alive. Listeners set after show still
        // apply, since clicks come later.
        if (ChatActivity.activity != null && !ChatActivity.activity.isFinishing())
        {
            dialog.show();
        }

        // Update button click
        updateButton.setOnClickListener(new SubmitReviewListener(InteractClickListener.this,
                description, radioButton0, radioButton3,
                ratingBar, notes, otherAccount, dialog));

        // Cancel button click
        cancelButton.setOnClickListener(new CancelDialogListener(InteractClickListener.this,
                description, dialog));
    }

    InteractClickListener(ChatActivity chatActivity, String anotherPersonsEmailStrHere,
                          Offer offerHere)
    {
        this.activity = chatActivity;
        this.email = anotherPersonsEmailStrHere;
        this.offer = offerHere;
    }
}
