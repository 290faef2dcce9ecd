/*
 * Shows a three-choice dialog when the photo button is tapped. Every choice, cancel included,
 * first clears the shared MyApplication.bitmapList, puts the camera image back on the button and
 * sets its width to 50 through the fragment. After that, take-photo hands off to saveCameraImage,
 * and choose-photo clears imagePath and opens the gallery picker.
 */
package cyralix.servo;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import cyralix.offeria.R;

/**
 * The chat dialog's photo button: take a photo, choose one, or cancel. Each choice first drops the attached
 * photo and returns the button to the small camera icon.
 */
class PhotoOptionsClickListener implements View.OnClickListener {
    final MainActivity2 fragment;
    final ImageButton button;

    PhotoOptionsClickListener(MainActivity2 fragment, ImageButton button) {
        this.fragment = fragment;
        this.button = button;
    }

    /**
     * Runs before every choice, so a new photo never sits beside the one attached before.
     * bitmapList is static, so clearing it affects every reader of MyApplication.bitmapList, not
     * just this button.
     */
    private void dropPhoto() {
        MyApplication.bitmapList.clear();
        button.setImageResource(R.drawable.camera);
        fragment.setImageButtonWidth(button, 50);
    }

    @Override
    public void onClick(final View view) {
        new AlertDialog.Builder(view.getContext())
                .setTitle("Options")
                .setMessage("What would you like to do?")
                .setPositiveButton("Take Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dropPhoto();
                        fragment.saveCameraImage(view, null, true);
                    }
                })
                .setNeutralButton("Choose Photo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dropPhoto();
                        // Cleared before the picker opens, so the path of an earlier photo is not
                        // left set while a new one is being chosen.
                        fragment.imagePath = "";
                        fragment.pickImageFromGallery(view);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dropPhoto();
                    }
                })
                .show();
    }
}
