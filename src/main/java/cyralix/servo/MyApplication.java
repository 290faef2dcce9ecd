package cyralix.servo;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state that the screens share.
 */
public class MyApplication extends Application {
    /** The picked photos: filled by the camera screen and the gallery pickers, read by the screens. */
    public static List<Bitmap> bitmapList = new ArrayList<>();
}
