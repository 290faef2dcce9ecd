/*
 * Opens the photo options dialog when the chat dialog's photo button is tapped. Take Photo goes to
 * TakePhotoListener, Choose Photo to PickPhotoListener and Cancel to ResetPhotoListener. Each
 * clears MyApplication.bitmapList and resets this button through the fields held here.
 */
package cyralix.servo;

import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import cyralix.offeria.R;

// Detects clicks on the photo button.
class PhotoButtonListener implements View.OnClickListener
{
    /**
     * Read by the three dialog listeners to reset the button image and call resizeButton,
     * capturePhoto or launchImagePicker.
     */
    final ChatActivity activity;
    final ImageButton button;

    @Override
    public void onClick(final View view)
    {
        // Offer to take or choose a photo.
        new AlertDialog.Builder(ChatActivity.activity)
                .setTitle("Options")
                .setMessage("What would you like to do?")
                .setNeutralButton("Take Photo", new TakePhotoListener(PhotoButtonListener.this, view))
                .setNegativeButton("Choose Photo", new
                        PickPhotoListener(PhotoButtonListener.this, view))
                .setPositiveButton(R.string.cancel, new
                        ResetPhotoListener(PhotoButtonListener.this))
                .show();
    }

    PhotoButtonListener(ChatActivity chatActivity, ImageButton button1)
    {
        this.activity = chatActivity;
        this.button = button1;
    }
}
