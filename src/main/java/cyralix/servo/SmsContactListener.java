/*
 * Handles the Via SMS choice by opening an SMS composer addressed to the participant's phone. The
 * message body names the app tag and the current offer title.
 */
package cyralix.servo;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

class SmsContactListener implements DialogInterface.OnClickListener {
    private final OfferActionClickListener actionListener;

    SmsContactListener(OfferActionClickListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setType("vnd.android-dir/mms-sms");
        sendIntent.putExtra("address", this.actionListener.participant.getPhone());
        sendIntent.putExtra("sms_body", "Regarding Your " + MyApplication.currentTag + " Bid/Offer: " + OfferDetailsActivity.currentOffer.getTitle() + " ");
        // If no app can handle the SMS intent, startActivity throws ActivityNotFoundException, and
        // a toast is shown instead of the error propagating.
        try {
            this.actionListener.participantListener.offerActivity.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this.actionListener.participantListener.offerActivity.hostActivity, "There are no SMS clients installed.", Toast.LENGTH_LONG).show();
        }
    }
}
