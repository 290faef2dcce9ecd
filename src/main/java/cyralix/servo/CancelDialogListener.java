/*
 * Closes an Interact dialog from its cancel button, first hiding the soft keyboard for the
 * dialog's description field through the owning listener's ChatActivity.
 */
package cyralix.servo;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class CancelDialogListener
        implements View.OnClickListener
{
    final InteractClickListener owner;
    final EditText description;
    final Dialog dialog;

    @Override
    public void onClick(View view)
    {
        owner.activity.hideKeyboard(description);
        dialog.dismiss(); // dismissing the dialog
    }

    CancelDialogListener(InteractClickListener interactClickListener, EditText descriptionHere,
                         Dialog dialogHere)
    {
        this.owner = interactClickListener;
        this.description = descriptionHere;
        this.dialog = dialogHere;
    }
}
