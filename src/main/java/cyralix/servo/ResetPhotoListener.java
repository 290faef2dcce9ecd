package cyralix.servo;

import android.content.DialogInterface;

import cyralix.offeria.R;

// Detects clicks on the cancel button.
class ResetPhotoListener
        implements DialogInterface.OnClickListener
{
    final PhotoButtonListener listener;

    /**
     * Cancel drops any attached photo and returns the button to the 50 dp camera icon. photoPath
     * is left as it was.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Reset the image to null, display camera icon.
        MyApplication.bitmapList.clear();

        // Display camera icon to allow taking a photo.
        listener.button.setImageResource(R.drawable.camera);

        // Shrink the photo button back.
        listener.activity.resizeButton(listener.button,
                50);
    }

    ResetPhotoListener(PhotoButtonListener photoButtonListenerHere)
    {
        this.listener = photoButtonListenerHere;
    }
}
