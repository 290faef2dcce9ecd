/*
 * Turns the rating bar and review field back on when the rate option of an Interact dialog is
 * chosen, undoing DisableRatingListener.
 */
package cyralix.servo;

import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

class EnableRatingListener
        implements View.OnClickListener
{
    final InteractClickListener owner;
    final RatingBar ratingBar;
    final EditText notes;

    @Override
    public void onClick(View view)
    {
        ratingBar.setEnabled(true);
        notes.setEnabled(true);
    }

    EnableRatingListener(InteractClickListener interactClickListener, RatingBar ratingBarHere, EditText notesHere)
    {
        this.owner = interactClickListener;
        this.ratingBar = ratingBarHere;
        this.notes = notesHere;
    }
}
