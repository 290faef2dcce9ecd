package cyralix.servo;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

import app.model.UserProfile;
import transactions.TransactionRecord;

/**
 * Carries out the choice made in the Interact dialog. For a rating it saves two review records and
 * updates the other account's totals.
 */
class SubmitReviewListener
        implements View.OnClickListener
{
    final InteractClickListener owner;
    final EditText description;
    final RadioButton viewProfile;
    final RadioButton rate;
    final RatingBar ratingBar;
    final EditText notes;
    final UserProfile account;
    final Dialog dialog;


    /**
     * Checks run in this order: an option chosen, a non-zero rating, review length of 6 to 120
     * after trimming, and no earlier review by the signed-in account.
     */
    @Override
    public void onClick(View view)
    {
        owner.activity.hideKeyboard(description);

        // Check to see if it's filled in
        if (!viewProfile.isChecked() &&
                !rate.isChecked())
        {
            Toast.makeText(ChatActivity.activity,
                    "Please select an option first!",
                    Toast.LENGTH_LONG).show();
            return;
        }

        // If viewing profile, go there.
        if (viewProfile.isChecked())
        {
            if (MyApplication.pendingRequests.containsKey(
                    owner.email))
            {
                owner.activity.openAccountProfile(
                        owner.email);
            } else
            {
                Toast.makeText(ChatActivity.activity,
                        "Sorry, an error occurred loading the account.",
                        Toast.LENGTH_LONG).show();

                Log.e("Rou", "Account not loaded for: " +
                        owner.email);
            }

            dialog.dismiss();
            return;
        }
        // Otherwise, they want to enter a rating.
        else if (rate.isChecked())
        {
            // Check to see that a rating was entered.
            if (ratingBar.getRating() == 0)
            {
                Toast.makeText(ChatActivity.activity,
                        "Please select a rating first!",
                        Toast.LENGTH_LONG).show();
                return;
            }

            final String reviewText = notes.getText()
                    .toString().trim();

            // Five characters or fewer are rejected, so the minimum is 6.
            if (reviewText.length() <= 5)
            {
                Toast.makeText(ChatActivity.activity,
                        "Review too short!", Toast.LENGTH_LONG).show();
                return;
            }

            if (reviewText.length() > 120)
            {
                Toast.makeText(ChatActivity.activity,
                        "Review can be 120 characters maximum.\n" +
                                "Currently " + reviewText.length(),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Any positive dateLeftReview on the signed-in account blocks a new review, whatever the
            // offer.
            if (ChatActivity.myAccount.getDateLeftReview() != null &&
                    ChatActivity.myAccount.getDateLeftReview() > 0)
            {
                Toast.makeText(ChatActivity.activity,
                        "It looks like you've already left " +
                                "a review for this offer.", Toast.LENGTH_LONG).show();
                return;
            }

            // Review for the other account.
            TransactionRecord myDirectReview = new
                    TransactionRecord();

            // owner.offer is non-null here, since the rate option is enabled only when
            // InteractClickListener found an offer.
            myDirectReview.setUserId(
                    ChatActivity.myId);
            myDirectReview.setParticipantId(
                    account.getKey().getId());
            myDirectReview.setTimestamp(0L);
            myDirectReview.setOfferId(
                    owner.offer.getKey().getId());
            myDirectReview.setSelectionUpdate(false);

            // Mark whether the offer's creator is the reviewer.
            if (owner.offer.getCreatorId().equals(
                    ChatActivity.myId))
            {
                myDirectReview.setSelected(true);
            } else
            {
                myDirectReview.setSelected(false);
            }

            myDirectReview.setRating(
                    ratingBar.getRating());
            myDirectReview.setReview("Review left by " +
                    ChatActivity.myFullName + ": " +
                    reviewText);

            AppHelper.addParticipation(myDirectReview);

            // Keep a copy for myself.
            TransactionRecord myMirrorReview = new
                    TransactionRecord();

            // The mirror copy is filed under the author's own account, with its selected flag the
            // opposite of the direct review.
            myMirrorReview.setUserId(
                    ChatActivity.myId);
            myMirrorReview.setParticipantId(
                    ChatActivity.myId);
            myMirrorReview.setTimestamp(0L);
            myMirrorReview.setOfferId(
                    owner.offer.getKey().getId());
            myMirrorReview.setSelectionUpdate(false);

            if (owner.offer.getCreatorId().equals(
                    ChatActivity.myId))
            {
                myMirrorReview.setSelected(false);
            } else
            {
                myMirrorReview.setSelected(true);
            }

            // Only the mirror copy is dated here.
            myMirrorReview.setDateLeftReview(
                    AppHelper.currentTimestamp());

            AppHelper.addParticipation(myMirrorReview);

            // Update the review count.
            account.setNumRatings(account.getNumRatings()
                    + 1);

            // Store the given rating.
            account.setRating(ratingBar.getRating());

            // Update the total rating sum.
            account.setCumRatings(account.getCumRatings()
                    + ratingBar.getRating());

            // Save to database.
            AppHelper.saveAccount(account, ChatActivity.activity.getApplicationContext());

            // By now the other account's totals have moved by one review. For example, cumRatings
            // of 12.5 over 3 reviews plus a rating of 4 becomes 16.5 over 4, and its rating
            // holds only this latest rating.
            Toast.makeText(ChatActivity.activity,
                    "Thank you for your feedback!", Toast.LENGTH_LONG).show();

            // Close AlertDialog
            dialog.dismiss();

            return;
        }
    }

    SubmitReviewListener(InteractClickListener interactClickListener, EditText descriptionHere,
                         RadioButton viewProfileHere, RadioButton rateHere, RatingBar ratingBarHere,
                         EditText notesHere, UserProfile anotherPersonsAccountHere, Dialog dialogHere)
    {
        this.owner = interactClickListener;
        this.description = descriptionHere;
        this.viewProfile = viewProfileHere;
        this.rate = rateHere;
        this.ratingBar = ratingBarHere;
        this.notes = notesHere;
        this.account = anotherPersonsAccountHere;
        this.dialog = dialogHere;
    }
}
