package cyralix.servo;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.model.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cyralix.offeria.R;

/**
 * The application: holds the state that the screens share.
 */
public class MyApplication extends Application {
    /** The picked photos: filled by the camera screen and the gallery pickers, read by the screens. */
    public static List<Bitmap> bitmapList = new ArrayList<>();
    public static long lastActiveTime;
    public static boolean notificationsEnabled;
    /** Downloaded pictures: by ticket id (negative) or offer id, and by URL. A null value marks a failed fetch. */
    public static Map<Long, Bitmap> bitmapCacheById = Collections.synchronizedMap(new HashMap<Long, Bitmap>());
    public static Map<String, Bitmap> bitmapCacheByUrl = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /** Ids whose picture is being fetched; ids (negative) of people's pictures; offers already read. */
    public static Set<Long> pendingIds = Collections.synchronizedSet(new HashSet<Long>());
    public static Set<Long> sentIds = Collections.synchronizedSet(new HashSet<Long>());
    public static Set<Long> readIds = Collections.synchronizedSet(new HashSet<Long>());
    /** Accounts looked up, by e-mail (name) and by id. */
    public static Map<String, UserProfile> pendingRequests = Collections.synchronizedMap(new HashMap<String, UserProfile>());
    public static Map<Long, UserProfile> profileCache = Collections.synchronizedMap(new HashMap<Long, UserProfile>());
    /** The offer each photo ticket belongs to (by negative ticket id). */
    public static Map<Long, Long> offerIdByTicket = Collections.synchronizedMap(new HashMap<Long, Long>());
    /** The shown offer's assignee id, whose photos make the photo list grow. */
    public static Long assigneeId = 0L;
    /** The offer screen's photo list, its banner and footer, and the photo list's running height and last row height. */
    public static ListView listView;
    public static LinearLayout bannerLayout, footerLayout;
    public static int retryCount, badgeCount;
    /** Which page the main screen shows (flagP: the offers list, flagQ: the chat list; flagS: only my channel). */
    public static boolean flagP, flagQ, flagR, flagS;
    /** The shared offer id searched for ("OfferiaID:"), 0 for none. */
    public static long lastTimestamp;
    public static boolean resend, getParent, getComments, getChildren, refreshPending;
    public static boolean placesRequested, chatsRequested, loadingMore, skipOptionsPage, syncing, loading;
    /** Ads (the banners) load only when this is set. */
    public static boolean adsEnabled = true;
    /** The Amazon ads app key (R.string.amazon_app_key). */
    public static String apiKey;
    /** The app's name, its version code (sent with each chat message as app_version and with searches), and the
     * device's country code (e.g. "US": distances in miles). */
    public static String currentTag = "";
    public static int versionCode;
    public static String countryCode = Locale.getDefault().getCountry();
    public static long currentChatId;
    public static String tiltPhotoEvent = "tilt_photos_off";
    /** Whether one of the app's screens is in front. */
    public static boolean activityVisible;
    /** Settings (read from R.string.server_url and R.string.third_party_host at start; a test may set others). */
    public static String serverUrl, thirdPartyHost;
    /** Set when a message sync stored new messages; the chat list reloads and clears it. */
    public static boolean chatsChanged;
    /** ChatActivity's marks: it opened the main or details screen; back from it returns to the details screen. */
    public static boolean openedMainActivity, openedOfferDetails, returnToOfferDetails;

    @Override
    public void onCreate() {
        super.onCreate();
        serverUrl = getString(R.string.server_url);
        thirdPartyHost = getString(R.string.third_party_host);
        apiKey = getString(R.string.amazon_app_key);
        AppHelper.initAppInfo(this);
    }

    public static void markActivityPaused() {
        activityVisible = false;
    }

    public static void markActivityResumed() {
        activityVisible = true;
    }

    /** The app's own server (the server-address setting). */
    public static String getServerUrl() {
        return serverUrl;
    }
}
