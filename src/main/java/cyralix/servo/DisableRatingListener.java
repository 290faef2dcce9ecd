/*
 * Turns off the rating bar and review field when the "view profile" option of an Interact dialog
 * is chosen; EnableRatingListener undoes this.
 */
package cyralix.servo;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

class DisableRatingListener
        implements View.OnClickListener
{
    final InteractClickListener owner;
    final RatingBar ratingBar;
    final EditText notes;

    @Override
    public void onClick(View view)
    {
        ratingBar.setEnabled(false);
        notes.setEnabled(false);
    }

    DisableRatingListener(InteractClickListener interactClickListener,
                          RatingBar ratingBarHere,
                          EditText notesHere)
    {
        this.owner = interactClickListener;
        this.ratingBar = ratingBarHere;
        this.notes = notesHere;
    }
}
