package cyralix.servo;

import android.content.DialogInterface;
import android.view.View;

import cyralix.offeria.R;

// Detects clicks on the "choose photo" button.
class PickPhotoListener
        implements DialogInterface.OnClickListener
{
    final PhotoButtonListener listener;
    final View view;

    /**
     * photoPath is cleared too. If the picker returns no data, onActivityResult then ends with the
     * empty-path message instead of reusing an earlier image's path.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Reset the image to null, display camera icon.
        MyApplication.bitmapList.clear();
        listener.activity.photoPath = "";

        // Display camera icon to allow taking a photo.
        listener.button.setImageResource(R.drawable.camera);

        // Shrink the photo button back.
        listener.activity.resizeButton(listener.button,
                50);

        listener.activity.launchImagePicker(view);
    }

    PickPhotoListener(PhotoButtonListener photoButtonListener,
                      View viewHere)
    {
        this.listener = photoButtonListener;
        this.view = viewHere;
    }
}
