/*
 * Cancel button handler for the participant interaction dialog. It hides the soft keyboard tied to
 * the description field through the offer activity, then dismisses the dialog without saving
 * anything.
 */
package cyralix.servo;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class DialogCancelListener implements View.OnClickListener {
    final ParticipantItemClickListener participantListener;
    final EditText descriptionField;
    final Dialog dialog;

    DialogCancelListener(ParticipantItemClickListener participantListener, EditText etDescription, Dialog openDialog) {
        this.participantListener = participantListener;
        this.descriptionField = etDescription;
        this.dialog = openDialog;
    }

    @Override
    public void onClick(View v) {
        this.participantListener.offerActivity.hideKeyboard(this.descriptionField);
        this.dialog.dismiss();
    }
}
