package cyralix.servo;

import android.content.DialogInterface;
import android.view.View;

import cyralix.offeria.R;

/**
 * Handles "Take Photo": clears any attached photo, shrinks the button to the camera icon, then
 * starts the custom camera. photoPath is set by capturePhoto.
 */
class TakePhotoListener
        implements DialogInterface.OnClickListener
{
    final PhotoButtonListener listener;
    final View view;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Reset the image to null, display camera icon.
        MyApplication.bitmapList.clear();

        // Display camera icon to allow taking a photo.
        listener.button.setImageResource(R.drawable.camera);
        listener.activity.resizeButton(listener.button,
                50);

        listener.activity.capturePhoto(view,
                null, true);
    }

    TakePhotoListener(PhotoButtonListener photoButtonListener, View viewHere)
    {
        this.listener = photoButtonListener;
        this.view = viewHere;
    }
}
