/*
 * Handles the chat dialog's send button. It reads the trimmed text and, if a photo is waiting in
 * MyApplication.bitmapList, encodes the first bitmap as Base64 PNG. It refuses to send when both
 * are empty, and otherwise hands them to SendChunksRunnable on a new thread. It then resets the
 * photo button and input field.
 */
package cyralix.servo;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cyralix.offeria.R;

import java.io.ByteArrayOutputStream;

class SendMessageListener implements View.OnClickListener
{
    final ChatActivity activity;
    final EditText input;
    final String name;
    final String email;
    /**
     * The offer id chosen by showChatDialog2, passed on with every chunk.
     */
    final long offerId;
    final ImageButton photoButton;

    @Override
    public void onClick(View v)
    {
        // Handle a click on the send button.
        final String message = input.getText()
                .toString().trim();

        // Stays empty when no photo is waiting, so a text-only message sends no image.
        String imageStr = "";

        if (MyApplication.bitmapList.size() > 0)
        {
            try
            {
                Bitmap imageToStore = MyApplication.bitmapList.get(0);
                final ByteArrayOutputStream outputStream =
                        new ByteArrayOutputStream();

                imageToStore.compress(Bitmap.CompressFormat.PNG,
                        100, outputStream);

                // Base64.DEFAULT inserts line breaks every 76 characters, and the chunk lengths
                // count them.
                imageStr = Base64.encodeToString(
                        outputStream.toByteArray(),
                        Base64.DEFAULT);
            } catch (Throwable e)
            {
                Log.e("Rou", e.toString(), e);
                // "-1" marks an encoding failure for the check below.
                imageStr = "-1";
            }
        }

        Log.i("Rou", "imageStr.length()=" + imageStr.length());
        Log.i("Rou", "imageStr=" +
                imageStr);

        // After an encoding failure the image is dropped; the text, if any, is still sent.
        if (imageStr.equals("-1"))
        {
            Toast.makeText(ChatActivity.activity,
                    "An error occurred sending the image.",
                    Toast.LENGTH_LONG).show();
        imageStr = "";
        }

        // Sending stops when both the text and the image are empty, including the case of a failed
        // image with no text.
        if (AppHelper.isNullOrEmpty(message) && imageStr.isEmpty())
        {
            Toast.makeText(ChatActivity.activity,
                    "Message was empty!",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Start send in different thread.
        new Thread(new SendChunksRunnable(SendMessageListener.this,
                imageStr, message)).start();

        // The encoded string was already handed to the thread, so clearing the shared list can't
        // affect this send.
        MyApplication.bitmapList.clear();

        // Display camera icon to allow taking a photo.
        photoButton.setImageResource(
                R.drawable.camera);

        // Shrink the photo button back.
        activity.resizeButton(photoButton,
                50);

        // Clear input edittext
        input.setText("");
    }

    /**
     * The name and email identify the peer; SendChunksRunnable reads them back through its owner
     * reference.
     */
    SendMessageListener(ChatActivity chatActivity,
                        EditText inputMessage, String name, String email,
                        long offerId, ImageButton photoButton1)
    {
        this.activity = chatActivity;
        this.input = inputMessage;
        this.name = name;
        this.email = email;
        this.offerId = offerId;
        this.photoButton = photoButton1;
    }
}
