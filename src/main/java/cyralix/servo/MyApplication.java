package cyralix.servo;

import android.app.Application;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import cyralix.offeria.R;

/**
 * The application: holds the state that the screens share.
 */
public class MyApplication extends Application {
    /** The picked photos: filled by the camera screen and the gallery pickers, read by the screens. */
    public static List<Bitmap> bitmapList = new ArrayList<>();
    public static long lastActiveTime;
    public static boolean notificationsEnabled;
    /** Settings (read from R.string.server_url and R.string.third_party_host at start; a test may set others). */
    public static String serverUrl, thirdPartyHost;
    /** Sent with each chat message (as app_version) and with searches. */
    public static int unreadCount;
    /** Set when a message sync stored new messages; the chat list reloads and clears it. */
    public static boolean chatsChanged;

    @Override
    public void onCreate() {
        super.onCreate();
        serverUrl = getString(R.string.server_url);
        thirdPartyHost = getString(R.string.third_party_host);
    }

    /** The app's own server (the server-address setting). */
    public static String getServerUrl() {
        return serverUrl;
    }
}
