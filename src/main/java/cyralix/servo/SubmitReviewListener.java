package cyralix.servo;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Toast;

import accountmodel.Account;
import reviewmodel.ReviewRecord;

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
    final Account account;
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
            if (MyApplication.accounts.containsKey(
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

            // Any positive reviewId on the signed-in account blocks a new review, whatever the
            // offer.
            if (ChatActivity.myAccount.getReviewId() != null &&
                    ChatActivity.myAccount.getReviewId() > 0)
            {
                Toast.makeText(ChatActivity.activity,
                        "It looks like you've already left " +
                                "a review for this offer.", Toast.LENGTH_LONG).show();
                return;
            }

            // Review for the other account.
            ReviewRecord myDirectReview = new
                    ReviewRecord();

            // owner.offer is non-null here, since the rate option is enabled only when
            // InteractClickListener found an offer.
            myDirectReview.setAuthorId(
                    ChatActivity.myId);
            myDirectReview.setAccountId(
                    account.getKey().getId());
            myDirectReview.setId(0L);
            myDirectReview.setOfferId(
                    owner.offer.getKey().getId());
            myDirectReview.setRead(false);

            // Mark whether the offer's creator is the reviewer.
            if (owner.offer.getCreatorId().equals(
                    ChatActivity.myId))
            {
                myDirectReview.setByOfferCreator(true);
            } else
            {
                myDirectReview.setByOfferCreator(false);
            }

            myDirectReview.setRating(
                    ratingBar.getRating());
            myDirectReview.setText("Review left by " +
                    ChatActivity.myFullName + ": " +
                    reviewText);

            AppUtils.saveReview(myDirectReview);

            // Keep a copy for myself.
            ReviewRecord myMirrorReview = new
                    ReviewRecord();

            // The mirror copy is filed under the author's own account, with byOfferCreator the
            // opposite of the direct review.
            myMirrorReview.setAuthorId(
                    ChatActivity.myId);
            myMirrorReview.setAccountId(
                    ChatActivity.myId);
            myMirrorReview.setId(0L);
            myMirrorReview.setOfferId(
                    owner.offer.getKey().getId());
            myMirrorReview.setRead(false);

            if (owner.offer.getCreatorId().equals(
                    ChatActivity.myId))
            {
                myMirrorReview.setByOfferCreator(false);
            } else
            {
                myMirrorReview.setByOfferCreator(true);
            }

            // Only the mirror copy is dated here.
            myMirrorReview.setDate(
                    AppUtils.currentDate());

            AppUtils.saveReview(myMirrorReview);

            // Update the review count.
            account.setReviewCount(account.getReviewCount()
                    + 1);

            // Store the given rating.
            account.setReviewRating(ratingBar.getRating());

            // Update the total rating sum.
            account.setRatingSum(account.getRatingSum()
                    + ratingBar.getRating());

            // Save to database.
            AppUtils.saveAccount(account, ChatActivity.activity.getApplicationContext());

            // By now the other account's totals have moved by one review. For example, a ratingSum
            // of 12.5 over 3 reviews plus a rating of 4 becomes 16.5 over 4, and reviewRating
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
                         EditText notesHere, Account anotherPersonsAccountHere, Dialog dialogHere)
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
