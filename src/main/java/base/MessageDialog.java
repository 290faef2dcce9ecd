package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The app's dialogs (custom layouts set by the callers).
 */
public class MessageDialog extends AppCompatDialog {
    public MessageDialog(Context context) {
        super(context);
    }
}
