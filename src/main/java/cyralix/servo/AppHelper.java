package cyralix.servo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;

import api.FollowersApi;
import app.model.EntityKey;
import app.model.UserProfile;
import geo.GeoPoint;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import cyralix.offeria.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The app's helpers.
 */
public class AppHelper {
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /** The time now as the models' dates hold it (milliseconds). */
    public static Long currentTimestamp() {
        return nowMillis();
    }

    /** The platform an account signs in from. */
    public static String getClientTag() {
        return "Android";
    }

    /** This installation's push registration id, made once and kept in the "push" prefs. */
    public static String fetchPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        if (!prefs.contains("reg_id")) prefs.edit().putString("reg_id", UUID.randomUUID().toString()).apply();
        return prefs.getString("reg_id", "");
    }

    /** Keeps the signed-in account: its JSON under "user_account" and its key id under "account_number". */
    public static void saveAccountToPrefs(SharedPreferences prefs, UserProfile account) {
        try {
            prefs.edit().putString("user_account", GsonFactory.getDefaultInstance().toString(account))
                    .putLong("account_number", account.getKey() == null || account.getKey().getId() == null ? 0 : account.getKey().getId())
                    .apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A third-party URL as the code opens it: unchanged, or, when the third-party-host setting is given,
     * moved onto that server as <setting>/<original host><path>.
     */
    public static String mapUrl(String url) throws IOException {
        if (MyApplication.thirdPartyHost == null || MyApplication.thirdPartyHost.isEmpty()) return url;
        URL original = new URL(url);
        return MyApplication.thirdPartyHost + "/" + original.getHost() + original.getFile();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The signed-in account that saveAccountToPrefs kept. Signed out, a blank account: empty name, no SMS,
     * key id 0, no channel (0) (the screens read these unchecked and take an empty name as "not signed in").
     */
    public static UserProfile loadAccountFromPrefs(SharedPreferences prefs) {
        String json = prefs.getString("user_account", null);
        if (json != null) {
            try {
                return GsonFactory.getDefaultInstance().fromString(json, UserProfile.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new UserProfile().setName("").setCreatorName("").setSendSms(false).setKey(new EntityKey().setId(0L)).setChannel(0L);
    }

    /** The distance between two points in miles. */
    public static double distanceMiles(GeoPoint from, GeoPoint to) {
        float[] meters = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), meters);
        return meters[0] / 1609.344;
    }

    /** A known position: not null, and a latitude of 0 counts as unknown. */
    public static boolean hasValidLocation(Location location) {
        return location != null && location.getLatitude() != 0;
    }

    /** Fills the app's information: its name (currentTag), versionCode and the device's countryCode. */
    public static void initAppInfo(Context context) {
        MyApplication.currentTag = context.getString(R.string.app_name);
        MyApplication.countryCode = Locale.getDefault().getCountry();
        try {
            MyApplication.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Shows the picture of the account with this e-mail: an account already looked up, else one fetched from the server. */
    public static void loadAccountByName(final String email, final ImageView view) {
        UserProfile known = MyApplication.pendingRequests.get(email);
        if (known != null) {
            loadProfileImage(known, view);
            return;
        }
        new AsyncTask<Void, Void, UserProfile>() {
            @Override
            protected UserProfile doInBackground(Void... none) {
                FollowersApi.Builder builder = RequestHelper.configureRequest(
                        new FollowersApi.Builder(new NetHttpTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
                builder.setApplicationName(MyApplication.currentTag);
                try {
                    return builder.build().getAccountByEmail(email).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UserProfile account) {
                if (account == null) return;
                MyApplication.pendingRequests.put(email, account);
                loadProfileImage(account, view);
            }
        }.execute();
    }

    /** Shows the account's picture: its uploaded picture (a ticket), else its picture URL. */
    public static void loadProfileImage(UserProfile account, ImageView view) {
        if (account.getImageTicket() != null && account.getImageTicket() > 0) {
            MyApplication.sentIds.add(-account.getImageTicket());
            PlaceViewBinder.loadTicketImage(view, -account.getImageTicket(), false);
        } else if (!isNullOrEmpty(account.getImageUrl())) {
            PlaceViewBinder.loadPictureUrl(view, account.getImageUrl(), false);
        }
    }

    /** A date (withDate: "Mar 5, 2024") and/or time (withTime: "3:07 PM"); "" for none. */
    public static String formatTimestamp(Long millis, boolean withDate, boolean withTime) {
        if (millis == null) return "";
        String pattern = (withDate ? "MMM d, yyyy" : "") + (withDate && withTime ? " " : "") + (withTime ? "h:mm a" : "");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** How long ago, e.g. "5 minutes ago" ("5 min. ago" abbreviated). */
    public static String formatTimeAgo(long millis, boolean abbreviated) {
        return DateUtils.getRelativeTimeSpanString(millis, nowMillis(), DateUtils.MINUTE_IN_MILLIS,
                abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
    }

    public static void showRating(RatingBar bar, float rating) {
        bar.setRating(rating);
    }

    /** The stored search filters (the "UserAccount" preferences) as they are now. */
    public static Map<String, ?> loadSearchState() {
        return MainActivity.currentActivity.getSharedPreferences("UserAccount", Context.MODE_PRIVATE).getAll();
    }

    /** The place at a position, short ("Redmond, WA"); the coordinates when it cannot be found. */
    public static String reverseGeocodeShort(Context context, double latitude, double longitude) {
        Address address = reverseGeocode(context, latitude, longitude);
        if (address == null || address.getLocality() == null) return formatCoordinates(latitude, longitude);
        return address.getLocality() + (address.getAdminArea() == null ? "" : ", " + address.getAdminArea());
    }

    /** The full address at a position; the coordinates when it cannot be found. */
    public static String reverseGeocodeFull(Context context, double latitude, double longitude) {
        Address address = reverseGeocode(context, latitude, longitude);
        if (address == null || address.getMaxAddressLineIndex() < 0) return formatCoordinates(latitude, longitude);
        StringBuilder text = new StringBuilder(address.getAddressLine(0));
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) text.append(", ").append(address.getAddressLine(i));
        return text.toString();
    }

    private static Address reverseGeocode(Context context, double latitude, double longitude) {
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            Log.w("Rou", "Reverse geocoding failed: " + e);
            return null;
        }
    }

    private static String formatCoordinates(double latitude, double longitude) {
        return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
    }

    public static void logEvent(String event) {
        Log.i("Rou", "Event: " + event);
    }

    /** Service kinds: code 100 + i seeks and 200 + i provides kind i (209: rides and deliveries). */
    private static final String[] SERVICES = {"Cleaning", "Handyman / Repairs", "Moving", "Lawn / Garden", "Tutoring",
            "Child Care", "Pet Care", "Computer / IT", "Rides / Deliveries", "Beauty", "Fitness", "Catering / Events",
            "Photography", "Auto Repair", "Legal / Financial", "Health / Care", "Other Services"};
    /** Goods kinds: code 400 + i (417: tickets, 420: rentals, priced per time unit, 421: free items). */
    private static final String[] GOODS = {"Electronics", "Computers", "Phones", "Appliances", "Furniture",
            "Home / Garden", "Tools", "Clothing", "Shoes", "Jewelry", "Toys / Games", "Baby / Kids", "Books",
            "Music / Movies", "Sports / Outdoors", "Cars / Vehicles", "Tickets", "Collectibles", "Art / Crafts",
            "Rentals", "Free Items", "Pet Supplies", "Food", "Health / Beauty", "Other Goods"};

    /**
     * Appends one set of categories, each name at the same index as its code: set 5 the kinds of services sought
     * (101-117) and provided (201-217) and of goods sold (401-425), set 6 channels (500), set 7 groups and events
     * (600). The last argument is false at every caller and changes nothing.
     */
    public static void fillCategoryList(ArrayList<String> names, ArrayList<Integer> codes, int set, boolean unused) {
        if (set == 5) {
            for (int i = 0; i < SERVICES.length; i++) {
                names.add("Seeking: " + SERVICES[i]);
                codes.add(101 + i);
            }
            for (int i = 0; i < SERVICES.length; i++) {
                names.add("Providing: " + SERVICES[i]);
                codes.add(201 + i);
            }
            for (int i = 0; i < GOODS.length; i++) {
                names.add(GOODS[i]);
                codes.add(401 + i);
            }
        } else if (set == 6) {
            names.add("Channels");
            codes.add(500);
        } else if (set == 7) {
            names.add("Groups / Events");
            codes.add(600);
        }
    }

    /** Sizes a list (inside a scroll view) to show all its rows. */
    public static void fitListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int height = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /** Words an offer's text may not hold. */
    private static final List<String> BANNED_WORDS = Arrays.asList("cocaine", "heroin", "meth", "firearm", "firearms",
            "counterfeit", "stolen", "escort", "escorts");

    public static boolean containsBannedWords(String text) {
        if (text == null) return false;
        for (String word : text.toLowerCase(Locale.US).split("\\W+")) {
            if (BANNED_WORDS.contains(word)) return true;
        }
        return false;
    }

    /**
     * Downloads a picture URL (marked "EBAYPICTURE" or not), keeps it in MyApplication.bitmapCacheByUrl (null when
     * the download fails) and shows it, or the placeholder when it failed.
     */
    public static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView view;
        private final int placeholder;
        private String url;

        public ImageLoadTask(ImageView view, int placeholder) {
            this.view = view;
            this.placeholder = placeholder;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            url = urls[0];
            try (InputStream in = new URL(mapUrl(url.replace("EBAYPICTURE", "").trim())).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.w("Rou", "Picture not loaded: " + url + " " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            MyApplication.bitmapCacheByUrl.put(url, bitmap);
            if (view == null) return;
            if (bitmap == null) view.setImageResource(placeholder);
            else view.setImageBitmap(bitmap);
        }
    }

    /** Stores the account on the backend, in the background (as HomeActivity registers it). */
    public static android.os.AsyncTask<?, ?, ?> saveAccount(UserProfile account, Context context) {
        return inBackground(() -> followersApi().insert(account).execute());
    }

    /** Stores a participation (or review) record on the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> addParticipation(transactions.TransactionRecord record) {
        return inBackground(() -> followersApi().addParticipation(record).execute());
    }

    /** Removes a participation from the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> removeParticipation(Long participationId) {
        return inBackground(() -> followersApi().removeParticipation(participationId).execute());
    }

    /** Stores the offer's changes on the backend, in the background. */
    public static android.os.AsyncTask<?, ?, ?> updateOffer(offers.Offer offer) {
        return inBackground(() -> {
            api.SearchApi.Builder builder = RequestHelper.configureRequest(new api.SearchApi.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                    new GsonFactory(), RequestInitializers.createInitializer()));
            builder.setApplicationName(getClientTag());
            return builder.build().updateOffer(offer).execute();
        });
    }

    private static api.FollowersApi followersApi() {
        api.FollowersApi.Builder builder = RequestHelper.configureRequest(new api.FollowersApi.Builder(new com.google.api.client.http.javanet.NetHttpTransport(),
                new GsonFactory(), RequestInitializers.createInitializer()));
        builder.setApplicationName(getClientTag());
        return builder.build();
    }

    /** A backend call run by an AsyncTask; a failure is logged and gives null. */
    private static android.os.AsyncTask<Void, Void, Object> inBackground(java.util.concurrent.Callable<Object> call) {
        return new android.os.AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return call.call();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }.execute();
    }
}
