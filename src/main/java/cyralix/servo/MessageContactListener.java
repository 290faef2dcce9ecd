/*
 * Handles the "Via Message" choice of the contact prompt by asking the offer activity to open its
 * message dialog for the participant held by the action listener.
 */
package cyralix.servo;

import android.content.DialogInterface;

class MessageContactListener implements DialogInterface.OnClickListener {
    private final OfferActionClickListener actionListener;

    MessageContactListener(OfferActionClickListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.actionListener.participantListener.offerActivity.showMessageDialog(this.actionListener.participant);
    }
}
