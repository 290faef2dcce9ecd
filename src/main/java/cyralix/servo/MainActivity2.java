/*
 * Shows a paged list of offers around the user, plus chat threads, people lookup, followers,
 * reporting and messaging. Search settings live in the "UserAccount" preferences and in static
 * fields; OfferSearchTask turns them into a backend search off the UI thread and appends the
 * results to the static offers list, which buildOfferListData maps to SimpleAdapter rows. A
 * polling thread started in onResume ticks every 200 ms, loads visible icons and starts a search
 * once MyApplication.lastActiveTime passes the last refresh, which is how onRetrievePlaces asks
 * for reloads. OffersLoadTask parsers append outside feed items to the same list, and a repeating
 * alarm runs updateLocation.
 */
package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ItemPage;
import app.model.UserProfile;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import api.FollowersApi;
import base.HostActivity;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import cyralix.offeria.R;
import geo.GeoPoint;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;
import javax.net.ssl.HttpsURLConnection;
import json.JsonArray;
import json.JsonObject;
import json.JsonParser;
import mail.EmailMessage;
import offerdata.OfferList;
import offers.Offer;
import reviewapi.ReviewService;
import reviewdata.ReviewList;
import transactions.TransactionRecord;
import api.SearchApi;
import sync.MessageSync;
import sync.MessageSyncCallback;
import userapi.UserApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity2 extends Fragment implements AdListener{
    /**
     * Static so the static updateLocation, run from the broadcast receivers, can read the stored
     * profile; onCreateView sets it, and updateLocation opens the same "UserAccount" file itself
     * when it is still null.
     */
    static SharedPreferences prefs;
    /**
     * Created in onCreateView; every method here that commits settings through it assumes
     * onCreateView has already run.
     */
    private static SharedPreferences.Editor prefsEditor;
    //--------------------------------------------------------------------------------------------
    static HostActivity activity;
    /**
     * Static and reused across view creations; onCreateView detaches the previous root from its
     * parent before inflating a new one.
     */
    private static View rootView;
    /**
     * Email field of the Find People dialog; static so onActivityResult can write the address
     * picked with the contact picker (request code 110) into it.
     */
    static EditText emailEditText;
    /**
     * Channel offer last chosen in setParentChannel; OfferSearchTask.prependParentOffer puts it at
     * the head of the first page for a channel that is not a retailer.
     */
    private static Offer parentOffer;
    /**
     * Master list behind the offer rows, appended to by OfferSearchTask and every OffersLoadTask
     * parser and read by the click listener and the polling thread through itemIds; resetList and
     * onCreateView empty it.
     */
    static List<Offer> offers = new ArrayList<>();
    /**
     * Time the last search or chat reload started; the polling thread starts a new one only when
     * this is more than 2.5 s old and older than MyApplication.lastActiveTime.
     */
    private static long lastRefreshTime = 0;
    /**
     * Time of the last end-of-list page load; onScrollStateChanged ignores another bottom hit
     * within 5 s of it.
     */
    private static long lastBottomLoadTime = 0;
    /**
     * Page number of the offer search: 0 is the first page, each bottom-of-list scroll adds one,
     * and resetList and modifySearchCriteriaClicked set it back to 0. It is sent as batchSize and,
     * for retailer feeds, becomes the start offset batch * 25 + 1.
     */
    static int batch = 0;
    private static LocationProvider locationHelper = LocationProvider.getInstance();
    /**
     * The signed-in user's account name, display name, key id and channel id, copied from the
     * stored profile by loadCurrentUser; isNotSignedIn and the ownership tests read them.
     */
    private static String currentUserName = "";
    private static String memberName = "";
    private static Long accountNumberValue = 0L;
    private static Long myAccountId = 0L;

    /**
     * Profile loaded from preferences; the follow, block, location and message code change and
     * save this object.
     */
    static UserProfile currentUser;
    /**
     * Profile being viewed or contacted, set by selectAnotherPersonsAccount or by tapping a
     * follower; showReportDialog, contactParticipant and followUnfollowClicked dereference it, so
     * it must be set before they run.
     */
    public static UserProfile anotherPersonsAccount = null;
    /**
     * True from the moment the chat layout inflates until the chat dialog is dismissed;
     * OfferSearchTask does not reopen a pending chat while it is true.
     */
    public static boolean chatDialogOpen = false;
    /**
     * Message list fragment inside the chat dialog, looked up after inflation and removed again on
     * dismiss; the sync callback refreshes it when present.
     */
    public static MessagesFragment messagesFragment = null;
    /**
     * Row filters read by buildOfferListData: onlyRetailers keeps retailer offers only and
     * excludeRetailers drops them.
     */
    private static boolean onlyRetailers = false;
    private static boolean excludeRetailers = false;
    /**
     * Index of the highlighted tab in highlightSelectedTab; the other tab is 1 - countZ, so the
     * tab host is expected to have exactly two tabs.
     */
    private static int countZ = 0;
    /**
     * Email of the last Find People lookup; asking again for the same address shows "No records
     * found!" without a request. Reset each time the dialog opens.
     */
    static String lastLookupEmail = "";

    /**
     * Filters of the last search that had no account restriction; OfferSearchTask reuses and
     * re-saves them while MyApplication.syncing is set and the new filters carry an account.
     */
    private static SearchFilters searchFilters = null;
    /**
     * Snapshot of the settings sent with one search request. buildSearchFilters fills it from
     * preferences and statics and saveFilters writes it back. buildSearchFilters leaves
     * onlyMyActivity, onlyAnotherPersonsActivity and anotherPersonsAccount at false and 0, so
     * saving such a snapshot stores those values.
     */
    private class SearchFilters {
        /**
         * Holds the page number from batch, not an item count.
         */
        int batchSize;
        int distanceInMiles;
        /**
         * Account restriction: 0 for none, the user's own id for "only my activity", -1 for "only
         * my activity" while signed out, and the negated id of another person for that person's
         * activity.
         */
        long account;
        boolean onlyMyActivity;
        boolean onlyAnotherPersonsActivity;
        long anotherPersonsAccount;
        boolean onlyWithPhotos;
        int category;
        int condition;
        /**
         * Id of the channel being browsed, 0 outside a channel.
         */
        long parentChannelId;
        /**
         * Taken from MyApplication.lastTimestamp, which a tapped chat thread sets to its offer id.
         */
        long sharedOfferId;
        /**
         * Taken from MyApplication.flagS.
         */
        boolean onlyMyChannel;

        /**
         * buildSearchFilters sends three spaces in place of an empty keyword.
         */
        String keywords = "";

        String parentChannelName = "";

        /**
         * Written to the log before each search; onlyMyChannel and parentChannelName are not
         * included.
         */
        void logFilters() {

            Log.i("Rou", "SEARCH FILTERS: "
                    + "distanceInMiles=" + distanceInMiles
                    + " | Batch=" + batchSize
                    + " | keywords=" + keywords
                    + " | category=" + category
                    + " | condition=" + condition
                    + " | acct=" + account
                    + " | onlyMyActivity=" + onlyMyActivity
                    + " | onlyAnotherPersonsActivity=" + onlyAnotherPersonsActivity
                    + " | onlyWithPhotos=" + onlyWithPhotos
                    + " | mParentChannelId=" + parentChannelId
                    + " | SHARED_OFFER_ID=" + sharedOfferId);
        }
    }

    //--------------------------------------------------------------------------------------------

    private int[] layoutIds;
    /**
     * The 17 channel buttons; setupCategoryButtons gives the i-th one an InfoClickListener with id
     * i + 101, while layoutIds holds the 25 category buttons.
     */
    private int[] channelButtonIds;
    String pendingQuery;
    private ListView listView;
    private ListAdapter adapter;
    /**
     * Row maps bound by the SimpleAdapter. createAdapter passes this very list to the adapter, so
     * later batches must refill it in place for notifyDataSetChanged to show them.
     */
    private List<Map<String, Object>> listData;
    /**
     * For each row, the index of its offer in offers. Rows dropped by the retailer filters make
     * the two indexes differ, e.g. with offers 0 and 1 skipped, row 0 maps to offer 2.
     */
    private List<Integer> itemIds;

    private int countS;
    /**
     * The two banners found by setupAds; they stay null when MyApplication.adsEnabled is false,
     * and loadAds returns early in that case.
     */
    private AdLayout bannerAd, adLayout;

    /**
     * Label above the list that shows the channel title, the mall heading or the no-offers text.
     */
    private TextView emptyText;
    /**
     * chatContainer holds the chat thread rows built by loadChats and is taken from the activity
     * in onViewCreated; bottomContainer is the reviews header that ReviewsLoadTask adds and
     * resetList removes.
     */
    private ViewGroup chatContainer, bottomContainer;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Tick counter of the polling thread; icons load on even ticks, that is every 400 ms.
     */
    private long lastRefresh = 0;

    /**
     * Path of the camera file chosen by saveCameraImage or of the gallery image from request 104;
     * cleared when that result yields no image.
     */
    String imagePath = "";

    /**
     * The last dialog from sendMessage or showChatDialog; onActivityResult finds the photo button
     * in it for requests 100 and 104.
     */
    private Dialog dialog = null;

    boolean isActive = false;
    /**
     * Set once scheduleListRefresh's repeating task has run, so setupOfferViews does not start
     * another chain.
     */
    boolean refreshLoopRunning;
    /**
     * Stop flag for the polling thread: onPause sets it and onResume clears it before starting a
     * new thread.
     */
    private volatile boolean loading;
    /**
     * The current polling thread; a thread keeps looping only while it is the one stored here.
     */
    volatile Thread pollThread;
    private static long lastTimestamp;
    /**
     * Heading shown in the followers dialog, set by the two followers entry points.
     */
    String filterText;
    private boolean flag;
    private static long savedTime;
    private long startTime;
    private boolean isSetUp;
    private int[] buttonIds;
    boolean isFetching;

    // Opens the tapped offer, or its channel when the offer is a channel (status 500)
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // OfferDetailsActivity reads the offer from its static currentOffer, which onItemClick
        // sets before this runs.
        private void openOfferDetails() {
            Intent intent = new Intent(activity, OfferDetailsActivity.class);
            intent.putExtra("hard_start", true);
            MainActivity2.this.startActivity(intent);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With the reviews header present the list wraps the adapter and the header's id is
            // -1, so header taps end here. For data rows the id is the row index in listData.
            if (offers == null || id < 0) {
                Log.w("Rou", "offersListClickListener offers=null " + id);
                return;
            }
            int index = (int) id;
            // Maps the row to its offer through itemIds, falling back to the row index when
            // itemIds is missing or out of range.
            int offerIndex = itemIds != null && index < itemIds.size() && itemIds.get(index) < offers.size()
                    ? itemIds.get(index) : index;
            final Offer offer = offers.get(offerIndex);
            // Offers from outside feeds can arrive without coordinates. The zip code is geocoded
            // with the platform Geocoder; if that throws, getLocationFromAddress queries the web
            // geocoder and waits for its answer before returning.
            if (offer.getLatitude() == null) {
                Geocoder geocoder = new Geocoder(activity);
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(offer.getZipCode(), 1);
                    // A successful Geocoder call also blanks the description, whether or not it
                    // found an address.
                    offer.setDescription("");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Rou", "eBay offer zip code not found");
                    try {
                        // A null result from getLocationFromAddress throws here and is caught,
                        // leaving the latitude null.
                        LatLng latLng = getLocationFromAddress(offer.getZipCode());
                        offer.setLatitude((float) latLng.latitude);
                        offer.setLongitude((float) latLng.longitude);
                        offer.setDescription("");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    offer.setLatitude((float) address.getLatitude());
                    offer.setLongitude((float) address.getLongitude());
                }
                // When both lookups fail the offer gets fixed default coordinates, so the details
                // screen always has a location, and the user is told.
                if (offer.getLatitude() == null) {
                    offer.setLatitude((float) 47.67399);
                    offer.setLongitude((float) -122.12151);
                    Toast.makeText(activity, "Location could not be determined.  A default location has been used.", Toast.LENGTH_LONG).show();
                }
            }
            // The details screen reads currentOffer and mainActivity as statics; they must be set
            // before it starts.
            offer.setEditMode(Boolean.FALSE);
            OfferDetailsActivity.currentOffer = offer;
            OfferDetailsActivity.mainActivity = MainActivity2.this;
            // Three cases: a status-500 offer owned by someone else is entered as a channel; a
            // status-500 offer owned by the user offers a choice between editing it and entering
            // it; anything else opens the details. The user owns it when accountNumberValue equals
            // its account number or myAccountId equals its account's id.
            if (offer.getStatus().equals(500) && !accountNumberValue.equals(offer.getAccountNumber())
                    && !myAccountId.equals(offer.getAccount().getId())) {
                // Already inside a channel (a stored parent_channel_id above 0), a tap on another
                // channel opens its details instead of switching to it.
                if (prefs.getLong("parent_channel_id", 0) > 0) {
                    openOfferDetails();
                } else {
                    setParentChannel(offer);
                }
            } else if (offer.getStatus().equals(500)) {
                new AlertDialog.Builder(activity).setTitle("Options")
                        .setMessage("Would you like to edit your channel description or see its offers?")
                        .setPositiveButton("Edit Channel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                openOfferDetails();
                            }
                        })
                        .setNegativeButton("View Offers", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                setParentChannel(offer);
                            }
                        })
                        .show();
            } else {
                openOfferDetails();
            }
        }
    };


    /**
     * Fragments need a public no-argument constructor so the platform can recreate them.
     */
    public MainActivity2(){
        Logger.getLogger(MainActivity2.class.getName());
    }

    //-----------------------------------------------------------------------------------------------------

    private void showFindPeopleDialog() {
        // Looks up another user by email and, when found, switches the list to that person's
        // offers through selectAnotherPersonsAccount. Signed-out users get the sign-in prompt
        // instead.
        if(isNotSignedIn())
        {
            showSignInDialog("");
            return;
        }
        // A local dialog, separate from the dialog field used by chat and messaging.
        final Dialog dialog = new AppCompatDialog(activity);

        dialog.setContentView(R.layout.find_people_dialog);
        dialog.setTitle("Find People");

        TextView title = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTextView(title);
        // Cleared on every opening so the first lookup in a new dialog always reaches the server.
        lastLookupEmail = "";

        final Button signInButton = (Button) dialog.findViewById(R.id.signInButton);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button searchContactsButton = (Button) dialog.findViewById(R.id.searchContacts);

        LinearLayout emailAndPinLayout = (LinearLayout) dialog.findViewById(R.id.emailAndPinLayout);
        emailAndPinLayout.setVisibility(View.VISIBLE);
        TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
        textView1.setText("Please enter below the email of the user that you'd like to look up.");

        // The shared layout also carries name and pin fields; only the email field is used here.
        final EditText specialPinEditText = (EditText) dialog.findViewById(R.id.name);
        specialPinEditText.setVisibility(View.GONE);

        EditText pin = (EditText) dialog.findViewById(R.id.pin);
        pin.setVisibility(View.GONE);

        emailEditText = (EditText) dialog.findViewById(R.id.email);
        signInButton.setText("Look Up");

        dialog.show();

        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Trimmed and lower-cased so the same address typed differently counts as a
                // repeat.
                final String email = emailEditText.getText().toString().trim().toLowerCase();
                // Runs getAccountByEmail on a background thread; any exception there gives a null
                // result, which is reported as "No records found!".
                AsyncTask<String, Void, UserProfile> task = new AsyncTask<String, Void, UserProfile>() {
                    @Override
                    protected UserProfile doInBackground(String... params) {
                        String str = params[0];

                        FollowersApi.Builder builder = new FollowersApi.Builder(
                                new NetHttpTransport(), new GsonFactory(),
                                RequestInitializers.createInitializer());
                        builder=RequestHelper.configureRequest(builder);
                        builder.setApplicationName(MyApplication.currentTag);
                        FollowersApi offerApi = builder.build();
                        System.out.println("Getting account Async: ");

                        UserProfile ret = null;
                        try {
                            ret = offerApi.getAccountByEmail(str).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }

                    @Override
                    protected void onPostExecute(UserProfile _user) {
                        if (_user != null) {
                            Log.i("Rou", "Received an Account response in find_people(): "+_user.getCreatorName());
                            // Stored under the profile's name, the same key
                            // selectAnotherPersonsAccount reads right after.
                            MyApplication.pendingRequests.put(_user.getName(), _user);
                            MainActivity2.this.selectAnotherPersonsAccount(_user.getName());
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(activity, "No records found!", Toast.LENGTH_LONG).show();
                        }
                    }
                };

                // Validation and the repeat check run before any request. lastLookupEmail is set
                // before the answer arrives, so after a miss, pressing Look Up again with the same
                // address shows "No records found!" at once.
                if(AppHelper.isNullOrEmpty(email) ||
                        !AppHelper.isValidEmail(email)) {
                    Toast.makeText(activity, "Invalid email address!", Toast.LENGTH_LONG).show();
                }
                else if(email.equals(lastLookupEmail)){
                    Toast.makeText(activity, "No records found!", Toast.LENGTH_SHORT).show();
                }
                else{
                    lastLookupEmail = email;
                    task.execute(email);
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        searchContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without contacts permission it asks for it (request code 222) and returns; the
                // toast tells the user to press the button again.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 222);
                    Toast.makeText(activity, "Please grant contacts permission and try again.", Toast.LENGTH_LONG).show();
                }
                else{
                    // Picks an email entry from the contacts; onActivityResult handles request
                    // code 110 and writes the address into emailEditText. The exception path
                    // covers devices with no picker app.
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    try {
                        startActivityForResult(contactPickerIntent, 110);
                    }
                    catch(Exception ex){
                        Toast.makeText(activity, "No default app installed for picking contacts.", Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Empties the list and marks a reload as wanted; the search itself is started later by the
     * polling thread from onResume, not here.
     */
    private void refreshOffers(){
        resetList();
        onRetrievePlaces(null);
    }

    /**
     * Formats the distance from the device's position to geo.
     */
    private String describeOffer(GeoPoint geo) {
        return OfferDetailsActivity.formatDistanceBetween(geo, locationHelper.getGeoPoint());
    }

    /**
     * Cache key for an offer's picture, built the same way for the row icon in buildOfferListData
     * and for the loads in the polling thread.
     */
    private String getPictureKey(Offer offer) {
        return "EBAYPICTURE" + offer.getImageUrl();
    }

    private SearchFilters buildSearchFilters(){
        // The stored radius, or the maximum allowed by FilterActivity when none was saved.
        int distanceInMiles = prefs.getInt("number_of_miles", FilterActivity.getMaxRadiusFor(activity));
        String keywords = prefs.getString("description_filter", "");
        Boolean onlyMyActivity = prefs.getBoolean("only_my_activity", false);
        Boolean onlyAnotherPersonsActivity = prefs.getBoolean("only_another_persons_activity", false);
        Long anotherPersonsAccount = prefs.getLong("another_persons_account", 0);
        Boolean subscribedToTopic = prefs.getBoolean("subscribed_to_topic", false);
        Boolean onlyWithPhotos= prefs.getBoolean("only_with_photos", false);

        int categoryFilter= prefs.getInt("category_filter", 0);
        int conditionFilter = prefs.getInt("condition_filter", 0);
        long parentChannelId = prefs.getLong("parent_channel_id", 0);
        String parentChannelName= prefs.getString("parent_channel_name", "");

        // Category 209 is capped at 200 miles, e.g. a stored 500 becomes 200.
        if(categoryFilter == 209 && distanceInMiles > 200)
            distanceInMiles = 200;

        // account stays 0 (no restriction) unless one of the options below applies; later options
        // override earlier ones.
        Long accountNumber = 0L;
        // Own activity: the own account id when signed in, or -1 when currentUserName is empty.
        if(onlyMyActivity){
            if (!AppHelper.isNullOrEmpty(currentUserName))
                accountNumber = accountNumberValue;
            else
                accountNumber = -1L;

            // Only logs when the loaded account id differs from the stored account_number; the
            // filter is not changed.
            if(!accountNumberValue.equals(prefs.getLong("account_number", 0)))
            {
                Log.e("Rou", "!!! ACCOUNT ERROR !!! "+ accountNumberValue +" != "+ prefs.getLong("account_number", 0));
            }

        }
        // Another person's activity is sent as the negated id, e.g. 42 becomes -42.
        if(onlyAnotherPersonsActivity){
            accountNumber = anotherPersonsAccount * -1;
        }

        // MyApplication.flagS with a known own id forces the own account, overriding both options
        // above.
        if(MyApplication.flagS && accountNumberValue > 0)
            accountNumber = accountNumberValue;

        // Keeps the keyword and its topic subscription on the in-memory profile only; nothing is
        // saved here.
        if(currentUser != null) {
            currentUser.setSearchKeyword(keywords);
            currentUser.setSubscribedToKeyword(subscribedToTopic);
        }

        // An empty keyword is replaced by three spaces so the request always carries a non-empty
        // value.
        if(AppHelper.isNullOrEmpty(keywords))
            keywords = "   ";

        SearchFilters searchFilters = new SearchFilters();
        // batchSize carries the page number, not a count.
        searchFilters.batchSize = (batch);
        searchFilters.distanceInMiles = distanceInMiles;
        searchFilters.account = (accountNumber);
        searchFilters.keywords = (keywords);
        searchFilters.category = (categoryFilter);
        searchFilters.onlyWithPhotos = (onlyWithPhotos);
        // sharedOfferId comes from MyApplication.lastTimestamp, which a tapped chat thread sets to
        // its offer id, and onlyMyChannel from MyApplication.flagS.
        searchFilters.sharedOfferId = (MyApplication.lastTimestamp);
        searchFilters.parentChannelId = (parentChannelId);
        searchFilters.parentChannelName = (parentChannelName);
        searchFilters.onlyMyChannel = (MyApplication.flagS);
        searchFilters.condition = (conditionFilter);

        return searchFilters;
    }

    /**
     * Shows the chat thread list in place of the offer list, built from the local profile table.
     * Each call also starts a message sync.
     */
    private void loadChats() {
        if(isNotSignedIn())
        {
            showSignInDialog("");
            return;
        }

        // The list is built again once the sync brings in new messages.
        MessageSync.sync(activity, new MessageSyncCallback() {
            @Override
            public void onComplete(boolean success) {
                // After the sync the list is rebuilt only if MyApplication.chatsChanged was set;
                // clearing the flag first means the rebuild repeats only when the next sync
                // reports changes again.
                if (MyApplication.chatsChanged) {
                    MyApplication.chatsChanged = false;
                    loadChats();
                }
            }
        });

        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elelChat)).setVisibility(View.VISIBLE);
        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elelButtons)).setVisibility(View.GONE);

        // selectAnotherPersonsAccount clears MyApplication.flagQ again.
        MyApplication.flagQ = true;

        // Leaves another person's activity filter, so the next offer search is not restricted to
        // that person.
        prefsEditor.putBoolean("only_another_persons_activity", false);
        prefsEditor.commit();

        // Rows are rebuilt from scratch on every call, so repeated calls do not stack duplicates.
        chatContainer.removeAllViews();

        // All rows of the chat table, oldest last_timestamp first; addChatThreadView inserts each
        // row at the top, so the newest thread ends up first.
        Uri uri = DataProvider.getContentUri();
        String sortField = "last_timestamp";
        String[] projection = { "*" };
        String whereClause = "";
        String[] whereValues = {};
        String sortOrder = sortField + " ASC";
        Cursor c = activity.getApplicationContext().getContentResolver().query(uri, projection, whereClause, whereValues, sortOrder);
        if( c != null )
        {
            Log.i("Rou", "profile table has "+c.getCount()+" records.");
            if ( c.moveToFirst() ) {
                // i counts shown rows only, so (++i) % 2 gives 1, 0, 1, … and the shading
                // alternates even when rows are skipped.
                int i = 0;
                int id, count, is_unread;
                long offer_id, last_timestamp;
                String name, email, my_email, reg_id;
                do {
                    id = c.getInt(c.getColumnIndex("_id"));
                    name = c.getString(c.getColumnIndex("name"));
                    email = c.getString(c.getColumnIndex("email"));
                    my_email = c.getString(c.getColumnIndex("my_email"));
                    reg_id = c.getString(c.getColumnIndex("reg_id"));

                    offer_id = c.getLong(c.getColumnIndex("offer_id"));
                    last_timestamp = c.getLong(c.getColumnIndex("last_timestamp"));
                    count = c.getInt(c.getColumnIndex("count"));
                    // The unread value is passed on as the new-message count shown on the row.
                    is_unread = c.getShort(c.getColumnIndex("is_unread"));

                    Log.i("Rou", "Chat "+id+": "+name+", "+email+", "+my_email+", "+offer_id+" ----- "+reg_id);
                    // Only chats of the signed-in user with someone else
                    if(currentUserName.equals(email) ||
                            !currentUserName.equals(my_email))
                        continue;

                    addChatThreadView(name, email, reg_id,
                            offer_id, last_timestamp, count, ((++i)%2), is_unread);
                } while( c.moveToNext() );
            }
            c.close();
        }

        // The empty label shows when no thread belongs to the signed-in user.
        if (chatContainer.getChildCount() > 0) {
            activity.findViewById(R.id.empty).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Signed in means a non-zero account id and a non-empty display name, both set by
     * loadCurrentUser.
     */
    final boolean isNotSignedIn() {
        return (accountNumberValue == null || accountNumberValue.equals(0L)
                || AppHelper.isNullOrEmpty(memberName));
    }

    /**
     * Returns the first offer whose key id equals target, or -1. Offers whose key lookup throws
     * are skipped.
     */
    private int findOfferIndex(Long target){
        for(int i = 0; i < offers.size(); i++){
            try {
                if(offers.get(i).getKey().getId().equals(target))
                    return i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private void setParentChannel(Offer offer){
        // The channel is identified by the tapped offer's account id. Its access token is later
        // sent as the Authorization header of OffersLoadTask's feed request when the channel is a
        // retailer.
        prefsEditor.putLong("parent_channel_id", offer.getAccount().getId());
        prefsEditor.putString("parent_channel_name", offer.getTitle());
        prefsEditor.putBoolean("parent_channel_is_retailer", offer.getIsRetailer());
        prefsEditor.putString("parent_channel_access_token", offer.getAccessToken());
        // Person filters are cleared so the channel's offers are not narrowed to one account.
        prefsEditor.putBoolean("only_my_activity", false);
        prefsEditor.putBoolean("only_another_persons_activity", false);
        prefsEditor.commit();
        // Kept so OfferSearchTask can show the channel's own offer at the top of its first page.
        parentOffer = offer;
        refreshOffers();
    }

    private void setOfferDefaults(Offer offer) {
        // Fields shared by every offer built from an outside feed: current time, no views, status
        // 450, type 400, no parent, owned by the current user, visible, position 0. Because status
        // 450 is positive, buildOfferListData shows only the price for these rows.
        // parseTicketmaster sets type 417 afterwards.
        offer.setTimestamp(AppHelper.currentTimestamp());
        offer.setViews(0L);
        offer.setStatus(450);
        offer.setType(400);
        offer.setParentId(-1L);
        offer.setUserName(currentUserName);
        offer.setMemberName(memberName);
        offer.setVisible(true);
        offer.setPosition(0);
    }

    /**
     * Parses an Amazon item search response and adds the offers that are not already listed.
     * @return whether at least one offer was added
     */
    private boolean parseAmazonOffers(String ebayResponse) {
        // Set once any item is added; stays false when parsing fails at any level.
        boolean success = false;
        try {
            JsonObject responseObject = JsonParser.parse(ebayResponse);
            Log.i("Rou", "JSON response: "+responseObject);

            JsonArray items;
            // The usual path is ItemSearchResponse.Items.Item; if it is missing, the root's own
            // Items object is wrapped as a one-item array.
            try {
                items = responseObject.getJsonObject("ItemSearchResponse").getJsonObject("Items").getJsonArray("Item");
            } catch (JSONException ex) {
                ex.printStackTrace();
                items = new JsonArray(Arrays.asList(new JsonObject[]{responseObject.getJsonObject("Items")}));
            }

            for (int i = 0; i < items.length(); i++) {
                Log.i("Rou", "Adding Amazon offer # "+(i+1));
                JsonObject item = items.getJsonObject(i);
                // Item JSON can exceed the log line limit, so it is logged in chunks.
                logLongMessage(item.toString());

                try {
                    Offer offer = new Offer();
                    try {
                        // The ASIN is optional; the title, URL and image below are required, and a
                        // missing one ends this item through the catch further down.
                        offer.setId(item.getString("ASIN"));
                    }
                    catch (JSONException ex) {ex.printStackTrace();}
                    offer.setTitle(item.getJsonObject("ItemAttributes").getString("Title"));
                    try {
                        offer.setDescription(item.getJsonObject("EditorialReviews").getJsonObject("EditorialReview").getString("Content"));
                    }
                    catch (JSONException ex) {ex.printStackTrace(); Log.i("Rou", ex.toString());}
                    offer.setUrl(item.getString("DetailPageURL"));

                    // Feed items carry no location, so the device's current position is used;
                    // without a fix the coordinates stay null.
                    try {
                        offer.setLatitude((float) locationHelper.getLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLocation().getLongitude());
                    }catch(Exception ex){ex.printStackTrace();}

                    // Items without a picture are skipped.
                    offer.setImageUrl(item.getJsonObject("LargeImage").getString("URL"));
                    if(AppHelper.isNullOrEmpty(offer.getImageUrl())){
                        Log.e("Rou", "image was null");
                        continue;
                    }
                    try{
                        // Price text such as "$12.34" is stripped of the dollar sign and parsed to
                        // 12.34; if that fails, the field is read as a number.
                        offer.setAmount(Float.parseFloat(item.getJsonObject("OfferSummary").getJsonObject("LowestNewPrice").getString("FormattedPrice").replace("$", "")));
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                        offer.setAmount((float) item.getJsonObject("OfferSummary").getJsonObject("LowestNewPrice").getDouble("FormattedPrice"));
                    }
                    // Items without a price are skipped.
                    if(offer.getPrice() == null){
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    // All large images, each URL followed by a space, become the offer's image
                    // list.
                    JsonArray images = item.getJsonObject("ImageSets").getJsonArray("ImageSet");
                    String imagesStr = "";
                    for (int j = 0; j < images.length(); j++) {
                        imagesStr += (images.getJsonObject(j).getJsonObject("LargeImage").getString("URL")) + " ";
                    }
                    offer.setImageUrls(imagesStr);

                    setOfferDefaults(offer);

                    // An item is a duplicate when an offer with the same title and image URL is
                    // already listed.
                    boolean ok = true;
                    for(int m = 0; m < offers.size(); m++){
                        if(offers.get(m).getTitle().equals(offer.getTitle())
                                && offers.get(m).getImageUrl().equals(offer.getImageUrl())){
                            ok = false;
                            break;
                        }
                    }
                    if(!ok) {
                        Log.e("Rou", "Duplicate offer");
                        continue;
                    } else {
                        offers.add(offer);
                        success = true;
                        Log.i("Rou", "Added Amazon offer: " + offer.toString());
                        Log.i("Rou", "offers size: "+offers.size());
                    }
                }
                catch(Exception ex){
                    Log.e("Rou", ex.toString());
                }
            }
        } catch (Exception ex) {
            Log.e("Rou", ex.toString());
            ex.printStackTrace();
        }

        return success;
    }


    /**
     * Parses a product feed with a "products" array into offers and appends the new ones to
     * offers. Returns whether at least one was added; a response without that array returns false.
     */
    private boolean parseJcpOffers(String rawResult) {
        boolean properOffersFound = false;
        JsonArray products;

        try {

            JsonObject json = new JsonObject(rawResult);

            Log.i("Rou", "JSON response: " + json.toString());

            try {
                products = json.getJsonArray("products");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            Log.e("Rou", e.toString());
            e.printStackTrace();
            return properOffersFound;
        }

        try {
            for (int i = 0; i < products.length(); i++) {

                Log.i("Rou", "Adding JCP offer # " + (i + 1));
                JsonObject product = products.getJsonObject(i);
                logLongMessage(product.toString());

                try {
                    Offer offer = new Offer();

                    //id
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        // The id is optional; title, link and prices are required, and a missing
                        // one ends this product.
                        offer.setId(product.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }

                    //name
                    offer.setTitle(product.getString("name"));

                    //description
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        offer.setDescription(product.getString("marketingLabel"));
                        // The literal text "null" is treated as no description.
                        if (offer.getDescription() != null && offer.getDescription().equals("null")) {
                            offer.setDescription("");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }

                    //url
                    offer.setUrl(product.getJsonArray("links").getJsonObject(0).getString("href"));

                    //location
                    try {
                        // Products carry no location, so the device's position is used when
                        // available.
                        offer.setLatitude((float) locationHelper.getLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLocation().getLongitude());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //price
                    for (int j = 0; j < product.getJsonArray("prices").length(); j++) {
                        // The lowest "min" over all price entries wins, e.g. "$19.99" and "14.50"
                        // give 14.50. Each is parsed as text without the dollar sign, or read as a
                        // number when that fails.
                        float price;
                        try {
                            String priceString = product.getJsonArray("prices").getJsonObject(j).getString("min").replace("$", "");
                            price = Float.parseFloat(priceString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            price = (float) product.getJsonArray("prices").getJsonObject(j).getDouble("min");
                        }
                        if (offer.getPrice() == null || offer.getPrice() > price) {
                            offer.setAmount(price);
                        }
                    }

                    // No usable price skips the product.
                    if (offer.getPrice() == null || offer.getPrice().equals(Float.MAX_VALUE)) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    //images
                    JsonArray images = product.getJsonArray("images");
                    // allImages collects every distinct picture at 800x800, and the PRIMARY one
                    // also becomes the row image at 200x200; both URLs end with a space.
                    String allImages = "";
                    for (int j = 0; j < images.length(); j++) {
                        String imageUrl = images.getJsonObject(j).getString("url").replace(".tif", ""); // drop the TIFF extension
                        // A base URL already in the list is not added again.
                        if (!allImages.contains(imageUrl))
                            allImages += imageUrl + "?fmt=jpg&fit=constrain,1&wid=" + 800 + "&hei=" + 800 + "&resmode=sharp2 ";
                        if (images.getJsonObject(j).getString("type").equals("PRIMARY"))
                            offer.setImageUrl(imageUrl + "?fmt=jpg&fit=constrain,1&wid=" + 200 + "&hei=" + 200 + "&resmode=sharp2 ");
                    }
                    // Products without a PRIMARY image are skipped.
                    if (AppHelper.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        continue;
                    }
                    offer.setImageUrls(allImages);

                    setOfferDefaults(offer);

                    //check for duplicates
                    boolean added = true;
                    // A duplicate has the same id and the same row image URL.
                    for (int x = 0; x < offers.size(); x++) {
                        if (offers.get(x).getId().equals(offer.getId()) && offers.get(x).getImageUrl().equals(offer.getImageUrl())) {
                            added = false;
                            break;
                        }
                    }
                    if (!added) {
                        Log.e("Rou", "Duplicate offer");
                        continue;
                    }

                    //add to the offer list
                    offers.add(offer);

                    try {
                        Log.i("Rou", "Added JCP offer: " + offer.toString());
                        Log.i("Rou", "offers size: " + offers.size());
                        properOffersFound = true;
                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                        properOffersFound = true;
                    }

                } catch (Exception e) {
                    Log.e("Rou", e.toString());
                }
            }
        } catch (Exception e) {
            Log.e("Rou", e.toString());
            e.printStackTrace();
        }
        return properOffersFound;
    }

    /**
     * Parses a feed whose products sit under result.item into offers, appends the new ones and
     * returns whether any were added. fetchAndParse also sends every URL it does not recognize
     * here.
     */
    private boolean parseRakutenOffers(String rawResult) {
        boolean properOffersFound = false;

        try {
            JsonObject json = JsonParser.parse(rawResult);

            Log.i("Rou", "JSON response: " + json.toString());
            JsonArray productsArray;

            try {
                // A single product comes as an object instead of an array and is wrapped as a
                // one-item array.
                productsArray = json.getJsonObject("result").getJsonArray("item");
            } catch (JSONException je) {
                je.printStackTrace();
                productsArray = new JsonArray(Arrays.asList(json.getJsonObject("result").getJsonObject("item")));
            }

            for (int i = 0; i < productsArray.length(); i++) {

                Log.i("Rou", "Adding Rakuten offer # " + (i + 1));
                JsonObject product = productsArray.getJsonObject(i);
                Log.i("Rou", product.toString());

                try {
                    Offer offer = new Offer();

                    //id
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        offer.setId(product.getString("linkid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A linkid that is not a string is converted with string concatenation.
                        offer.setId("" + product.get("linkid"));
                    }

                    //name
                    offer.setTitle(product.getString("productname"));

                    //description
                    try {
                        // The long and short descriptions are joined with a blank line; if either
                        // is missing, the description is left unset.
                        offer.setDescription(product.getJsonObject("description").getString("long") + "\n\n" + product.getJsonObject("description").getString("short"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //url
                    offer.setUrl(product.getString("linkurl"));
                    // Products without a link are skipped.
                    if (AppHelper.isNullOrEmpty(offer.getUrl())) {
                        Log.e("Rou", "linkurl was null");
                        continue;
                    }

                    //location
                    try {
                        offer.setLatitude((float) locationHelper.getLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLocation().getLongitude());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //image
                    offer.setImageUrl(product.getString("imageurl"));
                    // Here a missing image does not skip the product; a single space is stored
                    // instead.
                    if (AppHelper.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        offer.setImageUrl(" ");
                    }

                    //price
                    try {
                        // The sale price is parsed from its content text, or read as a number when
                        // parsing fails.
                        String priceString = product.getJsonObject("saleprice").getString("content");
                        offer.setAmount(Float.parseFloat(priceString));
                    } catch (Exception e) {
                        e.printStackTrace();
                        offer.setAmount((float) product.getJsonObject("saleprice").getDouble("content"));
                    }

                    if (offer.getPrice() == null) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    try {
                        // The secondary category is preferred; the primary one is used when the
                        // secondary is empty.
                        offer.setCategory(product.getJsonObject("category").getString("secondary"));
                        if (AppHelper.isNullOrEmpty(offer.getCategory()))
                            offer.setCategory(product.getJsonObject("category").getString("primary"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setOfferDefaults(offer);

                    //check for duplicates
                    boolean added = true;
                    for (int x = 0; x < offers.size(); x++) {
                        if (offers.get(x).getId().equals(offer.getId()) && offers.get(x).getImageUrl().equals(offer.getImageUrl())) {
                            added = false;
                            break;
                        }
                    }
                    if (!added) {
                        Log.i("Rou", "Duplicate offer");
                        continue;
                    }

                    //add to the offer list
                    offers.add(offer);
                    try {
                        Log.i("Rou", "Added Rakuten offer: " + offer.toString());
                        Log.i("Rou", "offers size: " + offers.size());
                        properOffersFound = true;
                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                        properOffersFound = true;
                    }

                } catch (Exception e) {
                    Log.e("Rou", e.toString());
                }
            }

        } catch (Exception e) {
            Log.e("Rou", e.toString());
            e.printStackTrace();
        }

        return properOffersFound;
    }

    /**
     * Parses a feed with an "items" array into offers, appends the new ones and returns whether
     * any were added. fetchAndParse routes two hosts here.
     */
    private boolean parseWalmartOffers(String rawResult) {
        boolean properOffersFound = false;

        try {
            JsonObject json = new JsonObject(rawResult);

            Log.i("Rou", "Walmart JSON response: " + json.toString());
            JsonArray products;

            try {
                // A single item comes as an object and is wrapped as a one-item array.
                products = json.getJsonArray("items");
            } catch (JSONException je) {
                je.printStackTrace();
                products = new JsonArray(Arrays.asList(json.getJsonObject("items")));
            }

            for (int i = 0; i < products.length(); i++) {

                Log.i("Rou", "Adding Walmart offer # " + (i + 1));
                JsonObject product = products.getJsonObject(i);

                try {
                    Offer offer = new Offer();

                    //id
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        // A non-string itemId is converted with string concatenation.
                        offer.setId(product.getString("itemId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        offer.setId("" + product.get("itemId"));
                    }

                    //name
                    offer.setTitle(product.getString("name"));

                    //description
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        // The long description is preferred, then the short one; both are trimmed.
                        offer.setDescription(product.getString("longDescription").trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        try {
                            // keeps the JSONException catch below legal
                            if (false) {
                                throw (JSONException) null;
                            }
                            offer.setDescription(product.getString("shortDescription").trim());
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }

                    //url
                    offer.setUrl(product.getString("productTrackingUrl"));

                    //location
                    try {
                        offer.setLatitude((float) locationHelper.getLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLocation().getLongitude());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //image
                    offer.setImageUrl(product.getString("largeImage"));
                    // Items without a large image are skipped.
                    if (AppHelper.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        continue;
                    }

                    //price
                    try {
                        // salePrice is parsed as text first and read as a number when that fails.
                        String priceString = product.getString("salePrice");
                        offer.setAmount(Float.parseFloat(priceString));
                    } catch (Exception e) {
                        e.printStackTrace();
                        offer.setAmount((float) product.getDouble("salePrice"));
                    }

                    if (offer.getPrice() == null) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    try {
                        // The last segment of the category path becomes the category, e.g.
                        // "Home/Kitchen/Cookware" gives "Cookware".
                        String[] cats = product.getString("categoryPath").split("/");
                        offer.setCategory(cats[cats.length - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //images
                    JsonArray images = product.getJsonArray("imageEntities");
                    // Every large image of the item, each followed by a space.
                    String allImages = "";
                    for (int j = 0; j < images.length(); j++) {
                        allImages += images.getJsonObject(j).getString("largeImage") + " ";
                    }
                    offer.setImageUrls(allImages);

                    setOfferDefaults(offer);

                    //check for duplicates
                    boolean added = true;
                    for (int x = 0; x < offers.size(); x++) {
                        if (offers.get(x).getId().equals(offer.getId()) && offers.get(x).getImageUrl().equals(offer.getImageUrl())) {
                            added = false;
                            break;
                        }
                    }
                    if (!added) {
                        Log.e("Rou", "Duplicate offer");
                        continue;
                    }
                    //add to the offer list
                    offers.add(offer);
                    try {
                        Log.i("Rou", "Added Walmart offer: " + offer.toString());
                        Log.i("Rou", "offers size: " + offers.size());
                        properOffersFound = true;
                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                        properOffersFound = true;
                    }

                } catch (Exception e) {
                    Log.e("Rou", e.toString(), e);
                }
            }
        } catch (Exception e) {
            Log.e("Rou", e.toString());
            e.printStackTrace();
        }
        return properOffersFound;
    }

    private void scheduleListRefresh() {
        // Every second from the first call on, tells the adapter its data may have changed and
        // schedules itself again, so the chain runs as long as listView is set.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView == null)
                    return;

                // Once the reviews header is added, the list wraps the SimpleAdapter in a
                // HeaderViewListAdapter; the cast then fails and the wrapped adapter is notified
                // instead.
                if (listView.getAdapter() != null) {
                    try {
                        ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                            ((SimpleAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                }

                refreshLoopRunning = true;
                scheduleListRefresh();
            }
        }, 1000L);
    }

    /**
     * Pushes the device's position to the stored profile and to the server. Static so the alarm
     * receiver and enableReceivers can call it without this fragment; each failed precondition
     * only logs and returns.
     */
    public static void updateLocation(final Context context) {
        if (context == null) {
            Log.e("Rou", "Updating location: context is null.");
            return;
        }
        AppHelper.initAppInfo(context);
        Log.i("Rou", "Updating location for " + MyApplication.currentTag + " " + MyApplication.currentChatId);

        // Opens the preferences itself when this runs before any onCreateView.
        if (prefs == null)
            prefs = context.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);

        UserProfile account = AppHelper.loadAccountFromPrefs(prefs);

        // Nothing is done for a signed-out user.
        if (account == null || AppHelper.isNullOrEmpty(account.getName())) {
            Log.i("Rou", "Updating location: not logged in.");
            return;
        }

        // The user can turn sharing off with broadcast_location; it is on by default.
        if (!prefs.getBoolean("broadcast_location", true)) {
            Log.i("Rou", "Updating location: broadcast disabled.");
            return;
        }

        try {
            if (locationHelper == null)
                locationHelper = LocationProvider.getInstance();
            // Starts updates and reads the last known fix; without one there is nothing to send
            // yet.
            locationHelper.startLocationUpdates(context);
            if (locationHelper.getLocation() == null) {
                Log.i("Rou", "Updating user location failed 1");
                return;
            }
        } catch (Exception e) {
            Log.i("Rou", "Updating user location failed 2");
            e.printStackTrace();
            return;
        }

        final Location location = locationHelper.getLocation();

        if (!AppHelper.hasValidLocation(location)) {
            Log.i("Rou", "Updating user location failed 3");
            return;
        }

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        // The previously saved position, for the distance test below.
        GeoPoint originalLocation = new GeoPoint();
        originalLocation.setLatitude(account.getLatitude());
        originalLocation.setLongitude(account.getLongitude());

        Log.i("Rou", "Updating location, " + account.getLatitude() + " : " + (account.getLatitude() == null ? "" : AppHelper.distanceMiles(originalLocation, locationHelper.getGeoPoint())));

        // Saves only when no position was stored yet or the device moved at least 0.02 miles,
        // about 106 feet.
        if (account.getLatitude() == null || AppHelper.distanceMiles(originalLocation, locationHelper.getGeoPoint()) >= 0.02) {

            account.setLatitude((float) lat);
            account.setLongitude((float) lng);
            // The account object sent to the server gets a fixed pin value and a cleared key
            // before saving.
            account.setPin("SaVeLoCaTiOn");
            account.setKey(null);

            // The stored copy is reloaded and updated separately: it gets the same coordinates,
            // and a new push token is copied to both copies when it differs from the stored one.
            currentUser = AppHelper.loadAccountFromPrefs(prefs);
            final String regId = AppHelper.fetchPushToken(context);
            if (!AppHelper.isNullOrEmpty(regId))
                if (currentUser.getRegId() == null || !currentUser.getRegId().equals(regId)) {
                    currentUser.setRegId(regId);
                    account.setRegId(regId);
                }
            currentUser.setLatitude((float) lat);
            currentUser.setLongitude((float) lng);

            // The local copy is saved first, so a server failure below still leaves the new
            // position in preferences.
            AppHelper.saveAccountToPrefs(prefs, currentUser);
            try {
                AppHelper.saveAccount(account, context);
                Log.i("Rou", "Updating location successful!");
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("Rou", e.toString());
            }
        } else
            Log.i("Rou", "Updating location was not necessary.");
    }

    final void showReportDialog(final String blockedPeople) {
        // Reuses the generic custom_dialog layout: unused fields are hidden and the SMS checkbox
        // becomes the blocking option.
        final Dialog dialog = new AppCompatDialog(activity);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setTitle("Report Person");

        final TextView title = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTextView(title);

        ((TextView) dialog.findViewById(R.id.textView1)).setText("Please tell us briefly why you'd like to report " + anotherPersonsAccount.getCreatorName() + " below.");
        ((TextView) dialog.findViewById(R.id.textView2)).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.textView3)).setVisibility(View.GONE);

        final EditText description = (EditText) dialog.findViewById(R.id.description);
        description.setVisibility(View.VISIBLE);
        description.setText("");
        description.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        final CheckBox isSold = (CheckBox) dialog.findViewById(R.id.sendSmsCheckBox);
        isSold.setText("Also block all incoming messages from this person");
        isSold.setVisibility(View.VISIBLE);

        final EditText totalAmount = (EditText) dialog.findViewById(R.id.totalAmount);
        totalAmount.setVisibility(View.GONE);
        final EditText paidAmount = (EditText) dialog.findViewById(R.id.paidAmount);
        paidAmount.setVisibility(View.GONE);

        final Button update = (Button) dialog.findViewById(R.id.update);
        update.setText("Report");

        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        dialog.show();

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = description.getText().toString().trim();
                // The reason must be at least 20 characters after trimming.
                if (message.length() < 20) {
                    Toast.makeText(activity, "Minimum 20 characters reporting reason required.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "Thanks!  This person has been reported for further review.", Toast.LENGTH_LONG).show();
                // The report goes out by email through sendNotification, with both accounts and
                // the reason.
                sendNotification("This member: " + memberName + " " + accountNumberValue + " " + currentUserName + " has reported this person: " + anotherPersonsAccount.getCreatorName() + " (" + anotherPersonsAccount.getName() + " id:" + anotherPersonsAccount.getKey().getId() + ")\n\nCustom message: " + message, "reports@mail.example");

                // Blocking needs a signed-in user and the box ticked, and is skipped when
                // blockedPeople already contains the person's id as text. The id is appended with
                // a leading comma, e.g. ",5" becomes ",5,42".
                if (!isNotSignedIn() && isSold.isChecked() && !blockedPeople.contains("" + anotherPersonsAccount.getKey().getId())) {
                    currentUser.setBlockedPeople(blockedPeople + "," + anotherPersonsAccount.getKey().getId());
                    AppHelper.saveAccountToPrefs(prefs, currentUser);
                    AppHelper.saveAccount(currentUser, activity.getApplicationContext());
                    // Moving lastActiveTime forward makes the polling thread run a new search.
                    MyApplication.lastActiveTime = AppHelper.nowMillis();
                }

                hideKeyboard(description);

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(description);
                dialog.dismiss();
            }
        });
    }

    final void setImageButtonWidth(ImageButton button, int widthDIP) {
        // Converts dp to pixels with the screen density, e.g. 50 dp at density 2.0 gives 100 px,
        // then asks for a new layout.
        button.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDIP, getResources().getDisplayMetrics());
        button.requestLayout();
    }

    private void showProgress(boolean loading) {
        // Turns both the host activity's loading state and MainActivity's progress indicator on or
        // off.
        activity.setLoading(loading);
        ((MainActivity) MainActivity.currentActivity).setProgressVisible(loading);
    }

    private void saveFilters(SearchFilters filters) {
        // Writes a filter snapshot back to preferences and restores the static paging and channel
        // state, so a reused snapshot behaves like the search it came from.
        prefsEditor.putInt("number_of_miles", filters.distanceInMiles);
        prefsEditor.putString("description_filter", filters.keywords);
        prefsEditor.putBoolean("only_my_activity", filters.onlyMyActivity);
        prefsEditor.putBoolean("only_another_persons_activity", filters.onlyAnotherPersonsActivity);
        prefsEditor.putLong("another_persons_account", filters.anotherPersonsAccount);
        prefsEditor.putBoolean("only_with_photos", filters.onlyWithPhotos);
        prefsEditor.putInt("category_filter", filters.category);
        prefsEditor.putInt("condition_filter", filters.condition);
        prefsEditor.putLong("parent_channel_id", filters.parentChannelId);
        prefsEditor.putString("parent_channel_name", filters.parentChannelName);
        prefsEditor.commit();

        batch = filters.batchSize;
        MyApplication.lastTimestamp = filters.sharedOfferId;
        MyApplication.flagS = filters.onlyMyChannel;

    }

	/**
	 * Rebuilds listData and itemIds for the given offers. It reuses the existing lists instead of
	 * replacing them, because setupOfferViews refreshes later batches by rebuilding the rows and
	 * only notifying the existing adapter.
	 */
	private void buildOfferListData(List<Offer> list)
	{
		try
		{
			// listData and itemIds are cleared rather than replaced, keeping the references the
			// adapter holds.
			if (listData != null)
			{
				listData.clear();
			}
			else
			{
				listData = new ArrayList<Map<String, Object>>();
			}

			if (itemIds != null)
			{
				itemIds.clear();
			}
			else
			{
				itemIds = new ArrayList<Integer>();
			}

		}
		catch (Exception exc)
		{
			// Any failure here retries the method from the start.
			exc.printStackTrace();
			buildOfferListData(list);
			return;
		}

		// counter is the index in list of every offer, skipped or not, so itemIds can map rows
		// back to offers.
		int counter = -1;
		for (Offer offer : list)
		{
			// Types 600 and 209 put their key id into MyApplication.readIds, and every other type
			// with a key removes it.
			if( offer.getType() == 600 || offer.getType() == 209 )
			{
				MyApplication.readIds.add( offer.getKey().getId() );
			}
			else
			{
				if( offer.getKey() != null )
					MyApplication.readIds.remove( offer.getKey().getId() );
			}
			counter++;

			// onlyRetailers keeps only retailers and excludeRetailers drops them. A null getIsRetailer
			// counts as not a retailer. If both flags are set, every offer is skipped.
			if (onlyRetailers)
			{
				if( offer.getIsRetailer() == null || !offer.getIsRetailer() )
				{
					Log.i("Rou", "offer is not retailer, skipping " + offer.getTitle());
					continue;
				}
			}

			if (excludeRetailers)
			{
				if( offer.getIsRetailer() != null && offer.getIsRetailer() )
				{
					Log.i("Rou", "offer is a retailer, skipping " + offer.getTitle());
					continue;
				}
			}

			itemIds.add(counter);
			Map<String, Object> item = new HashMap<String, Object>();

			// The icon value is the picture cache key when the offer has an image URL, otherwise
			// the offer's key id; PlaceViewBinder receives either.
			if (!AppHelper.isNullOrEmpty(offer.getImageUrl()))
			{
				item.put("placeIcon", getPictureKey(offer));
			}
			else
			{
				item.put("placeIcon", offer.getKey().getId());
			}

			// Title in bold with the highlight color; a type-600 offer with an invite code uses a
			// fixed color instead.
			String titleText = "<b><font color=" + OfferDetailsActivity.highlightColor + ">" + offer.getTitle() + "</font></b><br>";
			if ( offer.getType() == 600 )
			{
				if( !AppHelper.isNullOrEmpty(offer.getInviteCode()) )
				{
					titleText = "<b><font color=#882244>" + offer.getTitle() + "</font></b><br>";
				}
			}
			// Non-breaking spaces in the title become plain spaces, so only the spaces added
			// around the price below stay non-breaking.
			titleText = titleText.replace("\u00a0", " ");
			// Price, label and bid lines are built only for types other than 500; a type-500 row
			// shows its title and description.
			if( !offer.getType().equals(500) )
			{
				// Types 100 to 299 are handled together here; they and type 420 get a unit label
				// after the price.
				boolean isTownSquareOffer = offer.getType() >= 100 && offer.getType() < 300;
				// The label is "Firm Price:" for a firm price, and "Budget:" for types 100 to 199
				// whatever the firm flag.
				String timeframe = offer.getFirmPrice() == null || !offer.getFirmPrice() ? "" : "Firm Price:";
				timeframe = !(offer.getType() >= 100 && offer.getType() < 200) ? timeframe : "Budget:";
				if( !AppHelper.isNullOrEmpty(timeframe) )
				{
					timeframe += "<br>";
				}

				String priceString = "";
				// Only a positive price is shown; it is formatted as currency for the default
				// locale with non-breaking spaces removed.
				if( offer.getPrice() > 0 )
				{
					NumberFormat formatter = NumberFormat.getCurrencyInstance();
					priceString = formatter.format(offer.getPrice()).replace("\u00a0", "");
					if (isTownSquareOffer || offer.getType() == 420)
					{
						priceString += " " + OfferDetailsActivity.getUnitLabel(offer);
					}

					priceString = "<br><font color=\"#07BAAD\">" + timeframe + "</font><font color=\"#FFFFFF\">\u00a0" + priceString + "\u00a0</font>" ;
				}

				// Type 421 always shows "Free!" in place of the price.
				if (offer.getType() == 421)
				{
					priceString = "<br><font color=\"#FFFFFF\">\u00a0Free!\u00a0</font>";
				}
				// Bid count line, used only for rows whose status is zero or null.
				String bidsString = "<br><font color=\"#07BAAD\">Bids: " + offer.getBidCount() + "</font>";

				// A positive status, such as the 450 from setOfferDefaults, shows only the price.
				// Otherwise the type decides: 600 shows participants as bids plus one, 421 shows
				// price and bids, 100–299 and 420 show the price plus bids when there are any
				// (never for 209), and any other type shows price, bids and the bid range.
				if (offer.getStatus() != null && offer.getStatus() > 0)
				{
					titleText += priceString;
				}
				else
				{
					if( offer.getType() == 600 )
					{
						titleText += "<br><font color=\"#07BAAD\">Participants: " + (offer.getBidCount() + 1) + "</font>";
					}
					else if( offer.getType() == 421 )
					{
						titleText += priceString + bidsString;
					}
					else
					{
						if (isTownSquareOffer || offer.getType() == 420)
						{
							titleText += priceString;
							if (offer.getBidCount() > 0 && offer.getType() != 209)
							{
								titleText += bidsString;
							}
						}
						else
						{
							// The range is one amount when minimum and maximum bids match: min 5
							// and max 12 give " ($5.00-$12.00)", min and max 5 give " ($5.00)".
							String roundTripString = offer.getBidCount() > 0 ? "<font color=\"#07BAAD\"> (" + "$" + String.format("%.2f", offer.getMinBid()) + ((offer.getMinBid().equals(offer.getMaxBid())) ? "" : "-$" + String.format("%.2f", offer.getMaxBid())) + ")" : "";
							titleText += priceString + bidsString + roundTripString;
						}
					}
				}
			}

			// Channel rows get a larger title after a line break.
			if( offer.getType().equals(500) )
			{
				titleText = "<br><big>" + titleText + "</big>";
			}
			item.put("placeName", titleText);

			GeoPoint position = new GeoPoint();
			position.setLatitude(offer.getLatitude());
			position.setLongitude(offer.getLongitude());
			// Second line: the distance to the offer, or a note when either position is unknown.
			// Status 1 blanks it and type 500 replaces it with the description in italics.
			String addressText = "<font color=\"gray\">" + ((locationHelper.getLocation() == null || offer.getLatitude() == null) ? "Distance information unavailable" : describeOffer(position)) + "</font>";
			if( offer.getStatus() != null && offer.getStatus().equals(1L) )
			{
				addressText = "";
			}
			if( offer.getType().equals(500) )
			{
				addressText = AppHelper.isNullOrEmpty(offer.getDescription()) ? "" : "<big><i>" + offer.getDescription() + "</i></big>";
			}
			item.put("placeAddress", addressText);

			// Third line: the formatted timestamp, blank for status 1 and for type 500.
			String distanceString = "<font color=\"gray\">" + AppHelper.formatTimestamp(offer.getTimestamp(), true, false) + "</font>";
			if( offer.getStatus() != null && offer.getStatus().equals(1L) )
			{
				distanceString = "";
			}
			distanceString = offer.getType().equals(500) ? "" : distanceString;
			item.put("placeDistance", distanceString);
			// "isSold" carries the whole offer to the view binder; isBusinessChannel is a Boolean
			// and isRetailer a float of 1 or 0.
			item.put("isSold", offer);
			item.put("isBusinessChannel", offer.getType().equals(500));
			item.put("isRetailer", offer.getIsRetailer() != null && offer.getIsRetailer() ? 1.0f : 0.0f);
			listData.add(item);
		}
	}

	/**
	 * Binds offers to the list. The first page, or any state without an adapter or rows, gets a
	 * new adapter; later pages refill the existing rows and notify. If the adapter is still not
	 * attached, it retries itself after a second.
	 */
	private void setupOfferViews()
	{
		listView = (ListView) activity.findViewById(R.id.PlacesList);

		Log.i("Rou", "offersListAdapter=" + (adapter != null));
		Log.i("Rou", "offersListView.getAdapter()=" + (listView.getAdapter() != null));
		Log.i("Rou", "listData=" + (listData != null));

		if( batch == 0 || adapter == null || listData == null || listData.size() == 0 )
		{
			adapter = createAdapter(offers);
			listView.setAdapter(adapter);
		}
		else
		{
			buildOfferListData(offers);
			// resetList detaches the adapter, so it is reattached here when the rows are refilled.
			if( listView.getAdapter() == null )
				listView.setAdapter(adapter);
		}

		((SimpleAdapter) adapter).notifyDataSetChanged();

		Log.i("Rou", "Batch=" + batch + " sizes: " + offers.size() + " " + listData.size() + " " + adapter.getCount());

		// A list refresh is scheduled only while refreshLoopRunning is false.
		if( adapter != null && !refreshLoopRunning )
		{
			Log.i("Rou", "refreshOffersListView()");
			scheduleListRefresh();
		}

		Log.i("Rou", "(2) offersListAdapter=" + (adapter != null));
		Log.i("Rou", "(2) offersListView.getAdapter()=" + (listView.getAdapter() != null));
		Log.i("Rou", "(2) listData=" + (listData != null));

		// Retries after one second until the list has an adapter.
		if( adapter == null || listView.getAdapter() == null  )
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					setupOfferViews();
				}
			};
			listView.postDelayed(r, 1000);

			Log.e("Rou", "setupOfferViews() failed");
			Log.e("Rou", "offersListAdapter=" + (adapter != null));
			Log.e("Rou", "offersListView.getAdapter()=" + (listView.getAdapter() != null));
			Log.e("Rou", "listData=" + (listData != null));
		}
	}


	/**
	 * An alert with a single button that only closes it.
	 */
	private void showMessageDialog(String title, String message)
	{
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	/**
	 * Switches the list to another person's offers. clickedItem is the key into
	 * MyApplication.pendingRequests: the profile name from Find People or the partner's email from
	 * the chat dialog.
	 */
	private void selectAnotherPersonsAccount(final String clickedItem)
	{
		anotherPersonsAccount = MyApplication.pendingRequests.get(clickedItem);

		if( anotherPersonsAccount == null )
		{
			Log.e("Rou", "anotherPersonsAccountObject was null");
		}
		else
		{
			// Other filters are reset first, then the person filter, name and id are stored.
			MainActivity.resetFilters();

			prefsEditor.putBoolean("only_another_persons_activity", true );
			prefsEditor.putString("another_persons_name", anotherPersonsAccount.getName() );
			prefsEditor.putLong("another_persons_account", anotherPersonsAccount.getKey().getId() );
			prefsEditor.commit();

			// flagP makes setupOptionsPage show the list panel; flagS, flagR and flagQ are cleared
			// before the reload.
			MyApplication.flagP = true;
			MyApplication.flagS = false;
			MyApplication.flagR = false;
			MyApplication.flagQ = false;
			refreshOffers();
		}
	}

	final void showSignInDialog(String message)
	{
		String text = message;
		// An empty message gets the default sign-in question.
		if( AppHelper.isNullOrEmpty( text ) )
		{
			text = "Please sign in first.  Would you like to sign in now?";
		}

		// No dialog is shown while the activity is finishing.
		if( !activity.isFinishing() )
		{
			new AlertDialog.Builder(activity)
					.setTitle(getString(R.string.warning))
					.setMessage(text)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
							// Sign-in is handed to MainActivity only while this fragment is
							// attached.
							if (MainActivity2.this.isAdded())
							{
								((MainActivity) MainActivity.currentActivity).onSignInRequested();
							}
							else
							{
								Toast.makeText(activity, "Sorry, something went wrong!  Please restart the app.", Toast.LENGTH_LONG).show();
							}
						}})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface arg0, int arg1)
						{
						}
					}).show();
		}
	}

	/**
	 * Picks an image with the system chooser; onActivityResult handles request code 104.
	 */
	final void pickImageFromGallery(View view)
	{
		// Only storage permission is checked, but camera and storage are requested together (code
		// 220); the method then returns and the user has to try again.
		int storagePermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if( storagePermissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					220);

			return;
		}
        Intent imageAquireIntent = new Intent(Intent.ACTION_GET_CONTENT);
		imageAquireIntent.setType("image/*");
		try
		{
			startActivityForResult(imageAquireIntent, 104);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}

	private void addChatThreadView(final String accountName, final String email, final String regId, final long offerId, long lastMsgMillis, int msgCount, int shade, int newMsgCount) {

		// Inflated against chatContainer for its layout parameters but not attached until the end.
		final ViewGroup chatThread = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.list_item_chat, chatContainer, false);

		// shade alternates 1 and 0 between rows, giving two background colors.
		if (shade == 1) {
			chatThread.setBackgroundColor(0xffd4edfc);
		} else {
			chatThread.setBackgroundColor(0xffc6e2ff);
		}

		// Loads the partner's avatar by email.
		AppHelper.loadAccountByName(email, (ImageView)chatThread.findViewById(R.id.creatorImage));
		// The row layout's offer part is ChatActivity's (it loads the offers); the main screen's rows have none.
		chatThread.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);

        ((TextView)chatThread.findViewById(R.id.account1)).setText(accountName);
		// E.g. 7 messages of which 2 are new give "2 new message(s), 7 total" in bold blue,
		// followed by the time of the last message.
		String textMeta = "" + msgCount + " total message(s)";

		if( newMsgCount > 0 )
			textMeta = "<font color=\"blue\"><b>" + newMsgCount + " new message(s), " + msgCount + " total</b></font>";

		textMeta += "<br>Last message: " + AppHelper.formatTimeAgo(lastMsgMillis, false);
		((TextView)chatThread.findViewById(R.id.account2)).setText(Html.fromHtml(textMeta));
		((TextView)chatThread.findViewById(R.id.account1)).setTypeface(null, Typeface.BOLD);
		((TextView)chatThread.findViewById(R.id.account1)).setTextColor(Color.parseColor("#00006A"));

		// Deleting removes the row and every profile-table row for that partner's email, then
		// shows the empty label if no rows remain.
		chatThread.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
						.setTitle("Delete Confirmation")
						.setMessage("Are you sure you want to delete this chat thread with " + accountName + "?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
                                chatContainer.removeView(chatThread);
								activity.getApplicationContext().getContentResolver().delete(DataProvider.getContentUri(), "email = ?", new String[] { email });
								if( chatContainer.getChildCount() == 0 )
									activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).show();
			}
		});

		chatThread.findViewById(R.id.elelChatItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The partner's details are stored under the message_* keys, which showChatDialog
				// and its send code read; message_msg marks a chat as pending.
				prefsEditor.putString("message_msg", "showChatDialog()");
				prefsEditor.putString("message_from_name", accountName);
				prefsEditor.putString("message_from_reg_id", regId);
				prefsEditor.putString("message_from_email", email);
				prefsEditor.putLong("message_offer_id", offerId );
				prefsEditor.commit();

                // Without an offer the chat opens at once and the list is rebuilt. With one,
                // lastTimestamp becomes the offer id (sent as sharedOfferId) and lastActiveTime is
                // set 50 ms ahead so the polling thread starts a search;
                // OfferSearchTask.onPostExecute then sees the pending marker and opens the chat on
                // that offer.
                if (offerId <= 0)
                {
					Log.e("Rou", "offerId is: " + offerId);
					showChatDialog(null);
					loadChats();
				}
                else
                {
					MyApplication.lastTimestamp = offerId;
					MyApplication.flagP = true;
					MyApplication.lastActiveTime = AppHelper.nowMillis() + 50;
				}
            }
        });

        // Added at the top, so the last row added appears first.
        chatContainer.addView(chatThread, 0);
	}

	/**
	 * On each alarm, updates the stored location using the receiver's context.
	 */
	public static class AlarmReceiver extends WakefulBroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.i("Rou", "AlarmReceiver onReceive!");
			MainActivity2.updateLocation(context);
		}
	};

	/**
	 * Whatever broadcast it receives, it enables both receivers and schedules the location alarm
	 * again.
	 */
	public static class SampleBootReceiver extends WakefulBroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.e("Rou", "SampleBootReceiver onReceive: " + (intent != null ? intent.getAction() : "null"));
			MainActivity2.enableReceivers(context);
		}
	};

	/**
	 * Enables both receivers without killing the app and schedules an inexact repeating alarm
	 * every fifteen minutes, first firing one period from now. AlarmManager replaces an alarm
	 * whose PendingIntent matches, so calling this on every onViewCreated reschedules rather than
	 * adds alarms. One location update also runs immediately.
	 */
	public static void enableReceivers(Context ctx)
	{
		// Enable receivers
		ComponentName sampleBootReceiver = new ComponentName(ctx, SampleBootReceiver.class);
		ComponentName alarmReceiver = new ComponentName(ctx, AlarmReceiver.class);

		PackageManager pm = ctx.getPackageManager();

		pm.setComponentEnabledSetting(sampleBootReceiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);

		pm.setComponentEnabledSetting(alarmReceiver,
		        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
		        PackageManager.DONT_KILL_APP);

		// The alarm delivers to AlarmReceiver every fifteen minutes, the first one a period from now.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
		        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);

		updateLocation(ctx);
	}


	final void saveCameraImage(View w, Bitmap image, boolean waitForResult)
	{
		// Needs both camera and storage permissions; otherwise it asks for them (code 220) and
		// returns.
		int cameraPermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
		int storagePermissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if( cameraPermissionCheck != PackageManager.PERMISSION_GRANTED ||
				storagePermissionCheck != PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					220);

			return;
		}
				// Take picture and pass results along to onActivityResult
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.setWritable(true, false);
		dir.setReadable(true, false);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				new AlertDialog.Builder(w.getContext())
						.setTitle("Error")
						.setMessage("Unable to save image!")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
				return;
			}
		}
		// The file name is "servo_" plus the local date and time in yyyyMMdd_HHmmss form.
		String imageFileName = "servo_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		imagePath = dir.getPath() + File.separator + imageFileName;
		Log.i("Rou", "Saving image: " + imagePath);
		File imageFile = new File(imagePath);

		Uri resultUri = Uri.fromFile(imageFile);
		Intent intent = new Intent(activity, CustomCameraSeriesActivity.class);
		intent.putExtra("imageUri", resultUri);
		intent.putExtra("maxAllowedPhotos", 1);
		intent.putExtra("maxDimension", 200);
		// Pending photos are cleared before a new capture.
		MyApplication.bitmapList.clear();

		// Without a bitmap, the camera screen is started with maxAllowedPhotos 1 and maxDimension
		// 200 and answers with request code 100; with one, the bitmap is written to the chosen
		// file as PNG.
		if( image == null )
		{
			try
			{
				startActivityForResult(intent, 100);
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
				// Duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(activity, "Sorry, please restart chat.", 1).show();
			}
		}
		else
		{
			try
			{
				FileOutputStream out = new FileOutputStream(imageFile);
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}

	private void updateHeaderView()
	{
		// Sets the header text, the account buttons and the text field to match the sign-in state.
		final TextView textView1 = (TextView) rootView.findViewById(R.id.textView1);
		Boolean onlyMyActivity = prefs.getBoolean("only_my_activity", false);
		Boolean onlyAnotherPersonsActivity = prefs.getBoolean("only_another_persons_activity", false);
		boolean mallCategory = (prefs.getInt("category_filter", 0) == 500);
		String currentLocationString = "";

		// The search radius is shown only for the plain nearby search, with no person,
		// own-activity, mall, channel, shared-offer or flagR restriction.
		if( !onlyMyActivity && !onlyAnotherPersonsActivity && !mallCategory && !MyApplication.flagS &&
			MyApplication.lastTimestamp == 0 && !MyApplication.flagR) {
			// Built only for the radius; this also copies the keyword onto currentUser.
			SearchFilters filters = buildSearchFilters();

			currentLocationString = "<b><a href=\"\">Searching within " + filters.distanceInMiles + " miles.</a></b>";
		}

		// Signed in enables the account button and text input; both branches keep the sign-in
		// button hidden.
		if( !AppHelper.isNullOrEmpty(currentUserName) )
		{
			((Button) rootView.findViewById(R.id.SignInOut)).setText("Sign Out");
			((Button) rootView.findViewById(R.id.SignInOut)).setVisibility(View.GONE);

			((Button) rootView.findViewById(R.id.MyAccount)).setEnabled(true);
			((Button) rootView.findViewById(R.id.MyAccount)).setText(R.string.myAccount);
			((ImageButton) rootView.findViewById(R.id.CheckIn)).setEnabled(true);
			textView1.setText(Html.fromHtml("Welcome " + memberName + "!" + (AppHelper.isNullOrEmpty(currentLocationString) ? "" : "<br>" + currentLocationString)));
			if( AppHelper.isNullOrEmpty(memberName) )
			{
				// An empty display name replaces the welcome text with a warning.
				textView1.setText("\n\nINVALID NAME!\n\n");
			}

            ((EditText) rootView.findViewById(R.id.editText1)).setEnabled(true);
		}
		else
		{
			((Button) rootView.findViewById(R.id.SignInOut)).setText("Sign In");
			((Button) rootView.findViewById(R.id.SignInOut)).setVisibility(View.GONE);

			((Button) rootView.findViewById(R.id.MyAccount)).setEnabled(false);
			((ImageButton) rootView.findViewById(R.id.CheckIn)).setEnabled(true);
			// Signed out, the line shows only when there is a radius to show.
			textView1.setVisibility(AppHelper.isNullOrEmpty(currentLocationString) ? View.GONE : View.VISIBLE);
			textView1.setText(Html.fromHtml(currentLocationString));

            ((EditText) rootView.findViewById(R.id.editText1)).setEnabled(false);
		}


		// Tapping the header opens the search filters.
		textView1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MainActivity2.this.modifySearchCriteriaClicked( null );
			}
		});
	}

	private void highlightSelectedTab(TabHost tabHost) {
		// Highlights tab countZ and resets the other of the two tabs.
		tabHost.getTabWidget().getChildAt(countZ).setBackgroundColor(Color.parseColor("#07BAAD")); // selected
		((TextView) tabHost.getTabWidget().getChildAt(countZ).findViewById(android.R.id.title)).setTextColor(Color.WHITE);
		tabHost.getTabWidget().getChildAt(1-countZ).setBackgroundColor(Color.TRANSPARENT);
		((TextView) tabHost.getTabWidget().getChildAt(1-countZ).findViewById(android.R.id.title)).setTextColor(Color.BLACK);
		tabHost.invalidate();
	}

    final void contactParticipant() {

        // Stops when MainActivity's location check for posting fails.
        if (!MainActivity.checkLocationForPosting(activity, locationHelper, false)) {
            return;
        }

        GeoPoint latLng1 = new GeoPoint();
        latLng1.setLatitude(anotherPersonsAccount.getLatitude());
        latLng1.setLongitude(anotherPersonsAccount.getLongitude());

        // Default limit of 2500 miles, replaced by the person's own contactDistance when positive.
        // The distance test is skipped when either position is unknown.
        int contactDistance = 2500;
        if (anotherPersonsAccount.getContactDistance() != null && anotherPersonsAccount.getContactDistance() >0 ) {
            contactDistance = anotherPersonsAccount.getContactDistance();
        }
        if (locationHelper.getLocation() != null && anotherPersonsAccount.getLatitude() != null &&
                AppHelper.distanceMiles(latLng1, locationHelper.getGeoPoint()) > contactDistance) {
            showMessageDialog(getString(R.string.warning), "This person is too far from you!");
            return;
        }

        // With SMS allowed and a phone number the user chooses between a message, SMS and a call;
        // otherwise the message dialog opens directly.
        if (anotherPersonsAccount.getSendSms() && !AppHelper.isNullOrEmpty(anotherPersonsAccount.getPhone())) {

            final AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Contact Participant").
                    setMessage("How would you like to contact " + anotherPersonsAccount.getCreatorName() + "?")
                    .create();

            LayoutInflater inflater = activity.getLayoutInflater();
            View alertView = inflater.inflate(R.layout.alert_dialog, null);

            // Labelled for instant messages when both users have push ids and for email otherwise;
            // either way it opens the same message dialog.
            Button btnH = alertView.findViewById(R.id.button1);
            btnH.setText("Via Email");
            if ( !AppHelper.isNullOrEmpty(currentUser.getRegId()) &&
                    !AppHelper.isNullOrEmpty(anotherPersonsAccount.getRegId()) ) {
                btnH.setText("Via Instant Message");
            }

            btnH.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sendMessage(anotherPersonsAccount);
                    alert.dismiss();
                }
            });

            Button homeButton = alertView.findViewById(R.id.button2);
            homeButton.setText("Via SMS");
            homeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the SMS app with the person's number and a greeting filled in.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("address", anotherPersonsAccount.getPhone());

                    sendIntent.putExtra("sms_body", "Hi " + anotherPersonsAccount.getCreatorName() +
                            ", this is " + memberName + " from " + MyApplication.currentTag + ".");
                    try {
                        startActivity(sendIntent);
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(activity,
                                "There are no SMS clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alert.dismiss();
                }
            });

            Button btn = alertView.findViewById(R.id.button3);
            btn.setText("Call Them");
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills the dialer, so no call permission is needed.
                    String uri = "tel:" + (anotherPersonsAccount).getPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(activity, "There are no phone clients installed.", Toast.LENGTH_LONG).show();
                    }
                    alert.dismiss();
                }
            });

            Button closeButton = alertView.findViewById(R.id.button4);
            closeButton.setText("Cancel");
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });

            alert.setView(alertView);
            alert.show();

        } else {
            sendMessage(anotherPersonsAccount);
        }
    }

    private void sendMessage(UserProfile destAccount) {
        // The dialog field is replaced before the self-message check, which returns without
        // showing it.
        dialog = new AppCompatDialog(activity);
        final String fromName = currentUser.getName();
        // Sender and receiver are compared by account name.
        if (fromName.equals(destAccount.getName())) {
            Toast.makeText(activity, "You cannot message yourself!",  Toast.LENGTH_LONG).show();
            return;
        }

        dialog.setContentView(R.layout.message_entry);
        dialog.setTitle("Message Participant");

        TextView dialogTitle = dialog.findViewById(R.id.title);
        MainActivity.centerTextView(dialogTitle);

        if ( !AppHelper.isNullOrEmpty(currentUser.getRegId()) &&
                !AppHelper.isNullOrEmpty(destAccount.getRegId()) ) {
            TextView descriptionTitle = dialog.findViewById(R.id.textView2);
            descriptionTitle.setText("Please enter your instant message below to " + destAccount.getCreatorName() + ".");
        } else {
            TextView descriptionTitle = dialog.findViewById(R.id.textView2);
            descriptionTitle.setText("Please enter your message below to " + destAccount.getCreatorName() + ".");
        }
        dialog.findViewById(R.id.textView2).setVisibility(View.VISIBLE);

        // Long click and selection are disabled on this field.
        final NoMenuEditText editMessage = dialog.findViewById(R.id.description);
        editMessage.setText("");
        editMessage.setHint("");
        editMessage.setLongClickable(false);
        editMessage.setTextIsSelectable(false);

        Button submitButton = dialog.findViewById(R.id.update);
        submitButton.setText("Send");

        Button cancelButton = dialog.findViewById(R.id.cancel);
        dialog.show();

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String message = editMessage.getText().toString().trim();

                if (message.length() < 1) {
                    Toast.makeText(activity, "Message too short!",  Toast.LENGTH_LONG).show();
                    return;
                }

                // Count repeated messages by their letters and digits only
                String canonicalPost = message.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                // Messages of at least 20 letters and digits are counted in
                // OfferDetailsActivity.idToIndex, and a third send of the same text is refused.
                // E.g. "Is this still available??" reduces to "isthisstillavailable" (20
                // characters): the first two sends go out, the third does not. Shorter messages
                // are not counted.
                if (canonicalPost.length()>=20) {
                    if (OfferDetailsActivity.idToIndex.containsKey(canonicalPost)) {
                        OfferDetailsActivity.idToIndex.put(canonicalPost, OfferDetailsActivity.idToIndex.get(canonicalPost) + 1);
                    } else {
                        OfferDetailsActivity.idToIndex.put(canonicalPost, 1);
                    }
                }
                if (OfferDetailsActivity.idToIndex.get(canonicalPost)!= null && OfferDetailsActivity.idToIndex.get(canonicalPost) >= 3) {
                    Toast.makeText(activity, "Sorry!  You cannot send the same message multiple times.",  Toast.LENGTH_LONG).show();

                } else {
                    // Sent without an offer (id -1).
                    MessageSender.sendOfferMessage(message, "", currentUser, destAccount, -1L);
                    Toast.makeText(activity, "Message sent!",  Toast.LENGTH_LONG).show();
                }

                // The dialog closes whether or not the message was sent.
                hideKeyboard(editMessage);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideKeyboard(editMessage);
                dialog.dismiss();
            }
        });
    }



    private ListAdapter createAdapter(List<Offer> offers) {
        // Fills listData first; the adapter binds that list, so buildOfferListData can refresh it
        // in place later.
        buildOfferListData(offers);
        String[] keys = {
                "placeIcon", "placeName", "placeAddress", "placeDistance", "isSold", "isBusinessChannel", "isRetailer"
        };
        // isRetailer maps to the same icon view as placeIcon.
        int[] ids = {
                R.id.place_Icon,
                R.id.place_name,
                R.id.place_address,
                R.id.place_distance,
                R.id.sold_icon,
                R.id.offer_item_elel,
                R.id.place_Icon
        };

        SimpleAdapter adapter = new SimpleAdapter(activity, listData,
                R.layout.place_item, keys, ids);

        // All view ids except the last, which repeats the icon
        int viewIdsLength = ids.length - 1;
        // Copies the first six view ids for the binder; with seven ids, indexes 0 to 5.
        Integer[] integers = new Integer[viewIdsLength];
        for (int i = 0; i <= viewIdsLength-1; i++) {
            integers[i] = ids[i];
        }


        // The set is handed to PlaceViewBinder.
        HashSet<Integer> viewIds = new HashSet<Integer>(Arrays.asList(integers));
        adapter.setViewBinder(new PlaceViewBinder(viewIds));

        return adapter;
    }


    public void geocodeOffers() {
        Log.i("Rou", "Running enrichEbayItemsWithLatLong");

        // On a worker thread, fills in missing coordinates from zip codes. Each offer is tried
        // with the Geocoder and then with getLocationFromAddress, which blocks this worker thread
        // until its web request ends.
        Thread t = new Thread(new Runnable() {
            public void run() {

                try {

                    Geocoder geocoder = new Geocoder(activity);

                    // rebuildIdx counts offers that got coordinates; the list is redrawn after the
                    // 1st, 6th, 11th and so on, and once more at the end.
                    int rebuildIdx = 0;
                    // A copy, as the UI thread may clear or extend offers meanwhile.
                    for (Offer offer : new ArrayList<>(offers)) {
                        if (offer.getLatitude() == null) {
                            String sourceAddress = offer.getZipCode();

                            List<Address> address = null;
                            // A successful call clears the address, whether or not a result came
                            // back.
                            try {
                                address = geocoder.getFromLocationName(sourceAddress, 1);
                                offer.setAddress("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Rou", "eBay offer zip code failed");

                                try {
                                    com.google.android.gms.maps.model.LatLng latLng = getLocationFromAddress(offer.getZipCode());
                                    offer.setLatitude((float) latLng.latitude);
                                    offer.setLongitude((float) latLng.longitude);
                                    offer.setAddress("");
                                } catch (Exception e1) {
                                    Log.e("Rou", "eBay offer zip code failed 2");
                                    e1.printStackTrace();
                                }
                            }

                            if (address != null && !address.isEmpty()) {
                                Address location = address.get(0);
                                offer.setLatitude((float) location.getLatitude());
                                offer.setLongitude((float) location.getLongitude());
                            }

                            if (offer.getLatitude() == null) {
                                Log.e("Rou", "eBay offer LatLong not found");
                                // An offer that still has no coordinates is skipped; the pass goes
                                // on with the later offers.
                                continue;
                            }

                            if (rebuildIdx % 5 == 0) {
                                updatePlacesUi();
                            }
                            rebuildIdx++;

                        }
                    }

                    updatePlacesUi();

                } catch (Throwable t) {
                    Log.e("Rou", "error: " + t.getMessage(), t);
                    t.printStackTrace();
                }
            }
        });
        t.start();

    }

    public void resetList() {

        // Detaching the reviews header and the adapter drops the list's wrapper, so the next
        // binding starts plain.
        if (listView != null) {
            if (bottomContainer != null) {
                listView.removeHeaderView(bottomContainer);
            }
            listView.setAdapter(null);
            listView.invalidateViews();
        }

        try {
            activity.findViewById(R.id.createOrSubscribeToChannel).setVisibility(View.GONE);
            activity.findViewById(R.id.tabHost).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With adapter and listData null, the next setupOfferViews or updatePlacesUi builds a
            // fresh adapter; offers is emptied and paging restarts at page 0.
            adapter = null;
            listData = null;
            if (offers != null) {
                offers.clear();
            }
            batch = 0;
            MyApplication.flagR = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InputStream openConnection2(String urlP, String authorization) throws IOException {
        InputStream input = null;

        // Opens a GET connection to the URL after AppHelper.mapUrl and returns its input stream,
        // or null on any failure; the caller closes the stream.
        URL url = new URL(AppHelper.mapUrl(urlP));

        URLConnection con = url.openConnection();
        // 5 s to connect, no limit on reading (0 waits indefinitely).
        con.setConnectTimeout(5000); //set the connect timeout
        con.setReadTimeout(0);

        // Requests to this API host get signed headers; the host test uses the URL as given,
        // before mapping.
        if (urlP.contains("developer.api.walmart.com")) {
            WalmartSigner requestSigner = new WalmartSigner();

            // The signed timestamp is in milliseconds and is sent unchanged in the header below.
            long intimestamp = System.currentTimeMillis();

            String consumerId = "CONSUMER_ID_PLACEHOLDER";
            String privateKey = "PRIVATE_KEY_PLACEHOLDER";

            Log.i("Rou", "intimestamp: " + intimestamp);

            //String to sign.
            Map<String, String> signedHeaders = new HashMap<>();
            signedHeaders.put("WM_CONSUMER.ID", consumerId);
            signedHeaders.put("WM_CONSUMER.INTIMESTAMP", Long.toString(intimestamp));
            signedHeaders.put("WM_SEC.KEY_VERSION", "2");
            // WalmartSigner builds the signing parts from these headers and the second part is
            // what gets signed; a signing failure leaves the signature header null.
            String[] signingParts = WalmartSigner.toSigningParts(signedHeaders);

            String signature = null;
            try {
                Log.i("Rou", "canonical array: " + signingParts.length);
                Log.i("Rou", "canonical array: " + signingParts[0]);
                Log.i("Rou", "canonical array: " + signingParts[1]);
                //Calculate signature.
                signature = requestSigner.sign(privateKey, signingParts[1]);
            } catch (Exception e) {
                Log.e("Rou", e.getMessage(), e);
            }

            //Set Request Headers.
            con.setRequestProperty("WM_CONSUMER.ID", consumerId);
            con.setRequestProperty("WM_CONSUMER.INTIMESTAMP", Long.toString(intimestamp));
            con.setRequestProperty("WM_SEC.KEY_VERSION", "2");
            con.setRequestProperty("WM_SEC.AUTH_SIGNATURE", signature);
        }


        try {
            // A URL other than http(s) fails this cast, and the catch below makes the method return null.
            HttpURLConnection httpsConnection = (HttpURLConnection) con;
            //set to GET
            httpsConnection.setRequestMethod("GET");
            // A non-empty authorization becomes the Authorization header; OffersLoadTask passes a
            // channel's access token here.
            if (!AppHelper.isNullOrEmpty(authorization)) {
                httpsConnection.setRequestProperty("Authorization", authorization);
            }
            httpsConnection.connect();

            // The error body is only logged. For 4xx and 5xx codes getInputStream then throws, and
            // the method returns null.
            if (httpsConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("Rou", "httpsConnection.getResponseCode() = " + httpsConnection.getResponseCode());
                //read the error
                try {
                    InputStream is2 = httpsConnection.getErrorStream();
                    byte[] b2 = new byte[4096];
                    ByteArrayOutputStream bo2 = new ByteArrayOutputStream();
                    int bytesRead = 0;
                    while ((bytesRead = is2.read(b2)) > 0) {
                        bo2.write(b2, 0, bytesRead);
                    }
                    is2.close();
                    String responseBody2 = new String(bo2.toByteArray());
                    Log.e("Rou", "Error httpsConnection: " + responseBody2);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Rou", "khar1: " + e1.toString());
                }
            }

            input = httpsConnection.getInputStream();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Rou", "kahr2: ");
        }
        return input;
    }

    public LatLng getLocationFromAddress(final String address) {

        // Runs the web geocode on an AsyncTask and blocks the calling thread on the latch until it
        // finishes; returns null when any step fails.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the task can hand back its result.
        final LatLng[] z = new LatLng[1];

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    // The address is URL-encoded for the query string.
                    String addressNew = URLEncoder.encode(address, "UTF-8");
                    String zUrl =
                            "https://maps.google.com/maps/api/geocode/json?address=" +
                                    addressNew + "&ka&sensor=false";
                    InputStream is = openConnection2(zUrl, "");
                    String json = "";
                    // The \A delimiter makes the Scanner return the whole stream as one token.
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    if (s.hasNext()) {
                        json = s.next();
                    }
                    Log.i("Rou", json);
                    is.close();

                    //convert json to object
                    JsonObject jsonRoot = new JsonObject(json);
                    // The first result's geometry.location gives the coordinates; no results
                    // throws and leaves z[0] null.
                    double lng = ((JsonArray) jsonRoot.get("results")).getJsonObject(0).getJsonObject("geometry").getJsonObject("location").getDouble("lng");
                    double lat = ((JsonArray) jsonRoot.get("results")).getJsonObject(0).getJsonObject("geometry").getJsonObject("location").getDouble("lat");

                    z[0] = new com.google.android.gms.maps.model.LatLng(lat, lng);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted down on every path, so the await below always returns.
                latch.countDown();
                return null;
            }
        }.execute();
        Log.i("Rou", "Before await");
        // Wait for the lat and long to be geocoded from the passed-in address
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.i("Rou", "After await");
        return z[0];

    }

    public View getChildViewAt(int position, ListView listView) {

        // Returns the view for a data row. position excludes header rows; a row on screen returns
        // its live child, a row off screen gets a new detached view from the adapter, and past the
        // end gives null. E.g. first visible 3, five children, one header: position 4 becomes 5,
        // inside 3..7, so child 2 is returned.
        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = firstPosition + listView.getChildCount() - 1;
        final int offset = listView.getHeaderViewsCount();

        int getPosition = position + offset;

        if (getPosition >= listView.getCount()) {
            return null;
        }

        if (getPosition < firstPosition || getPosition > lastPosition) {

            // The child view may be retrieved more efficiently from the adapter instead of the listView.

            if (listView.getAdapter() == null) {
                return null;
            }

            return (LinearLayout) listView.getAdapter().getView(getPosition, null, listView);
        }

        LinearLayout childView = (LinearLayout) listView.getChildAt(getPosition - firstPosition);
        return childView;
    }

    /**
     * Clears focus and hides the soft keyboard for that field's window.
     */
    public void hideKeyboard(EditText editText) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void loadCurrentUser() {

        // Needs a stored profile with a key and a non-null sendSms flag; otherwise one of these
        // calls throws.
        currentUser = AppHelper.loadAccountFromPrefs(prefs);
        currentUserName = currentUser.getName();
        currentUser.getPhone();
        memberName = currentUser.getCreatorName();
        currentUser.getSendSms().booleanValue();
        accountNumberValue = currentUser.getKey().getId();
        myAccountId = currentUser.getChannel();
    }

    public void logLongMessage(String message) {

        // Splits messages longer than 4000 characters into numbered pieces. E.g. 9000 characters
        // give chunks = 2 and pieces 0–4000, 4000–8000 and 8000–9000, labelled 0 to 2 "of 2". An
        // exact multiple such as 8000 ends with an empty piece.
        if (message.length() > 4000) {
            int chunkSize = 4000;
            int chunks = message.length() / chunkSize;
            for (int chunkNum = 0; chunkNum <= chunks; chunkNum++) {
                int end = (chunkNum + 1) * chunkSize;
                if (end >= message.length()) {
                    Log.i("Rou", "chunk " + chunkNum + " of " + chunks + ":" + message.substring(chunkNum * chunkSize));
                } else {
                    Log.i("Rou", "chunk " + chunkNum + " of " + chunks + ":" + message.substring(chunkNum * chunkSize, end));
                }
            }
        } else {
            Log.i("Rou", message);
        }
    }

    public void setCategoryFilter(int category, View view) {
        // Choosing a category resets other filters, leaves any channel or shared offer, and turns
        // photos-only on for categories 400 to 499.
        MainActivity.resetFilters();

        prefsEditor.putInt("category_filter", category);
        if (category >= 400 && category < 500)
            prefsEditor.putBoolean("only_with_photos", true);
        else
            prefsEditor.putBoolean("only_with_photos", false);
        prefsEditor.commit();

        Log.i("Rou", "Category=" + category);

        MyApplication.flagS = false;
        MyApplication.lastTimestamp = 0;
        // Only category 209 sets MyApplication.notificationsEnabled.
        if (category == 209) {
            MyApplication.notificationsEnabled = true;
        } else {
            MyApplication.notificationsEnabled = false;
        }

        refreshOffers();
    }

    public void loadAds() {
        // Ads load only when MyApplication.adsEnabled is set. setupAds is gated the same way.
        if (!MyApplication.adsEnabled) return;
        try {
            AdTargetingOptions adOptions = new AdTargetingOptions();
            bannerAd.loadAd(adOptions);
            adLayout.loadAd(adOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendNotification(String message, String recipients) {

        // A single-recipient array; on the first failure the method logs and returns.
        String[] recs = new String[]{
                recipients
        };

        for (int i = 0; i < recs.length; i++) {

            try {
                MailSender sender = new MailSender("notify.sender", MyApplication.currentTag, "YOUR_MAIL_PASSWORD");
                EmailMessage emailMessage = new EmailMessage();
                emailMessage.setSubject("Offeria Notification");
                emailMessage.setBody(message);
                emailMessage.setSender(MyApplication.currentTag);
                emailMessage.setRecipient(recs[i].toLowerCase());
                emailMessage.setUserId(accountNumberValue);
                emailMessage.setUserName(currentUserName);

                sender.sendEmail(emailMessage);
            } catch (Exception me) {
                Log.e("Rou", "error: " + me.getMessage(), me);
                return;
            }
        }
    }

    public void followUnfollowClicked(View v){
        // Toggles following anotherPersonsAccount in the comma-led subscription string, saves the
        // profile locally and to the server, then shows how many people are followed.
        if (isNotSignedIn()) {
            showSignInDialog("Please sign in to follow this person.  Would you like to sign in now?");
            return;
        }

        final long id = anotherPersonsAccount.getKey().getId();
        // Reloaded from preferences so the toggle works on the latest saved string.
        currentUser = AppHelper.loadAccountFromPrefs(prefs);//Re-load to be sure we have the most up to date version

        // The subscription string is a comma-led list in which ",id" means followed and ",-id"
        // means unfollowed, e.g. ",5,-7". Ids are matched whole: ",id" matches neither ",-id" nor
        // a longer id that starts with the same digits.
        if (currentUser.getSubscribedPeople() != null && (currentUser.getSubscribedPeople() + ",").contains("," + id + ",")) {
            //Unfollow
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll("," + id + "(?=,|$)", ""));
            // Unfollow, e.g. ",5,7" for id 7: removing ",7" gives ",5", and appending ",-7" gives
            // ",5,-7".
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(",-" + id + "(?=,|$)", ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + ",-" + id);
            Toast.makeText(activity, "You've unfollowed this person.", Toast.LENGTH_SHORT).show();
        } else {
            //Follow
            if (currentUser.getSubscribedPeople() == null) currentUser.setSubscribedPeople("");
            // Follow, e.g. ",5,-7" for id 7: removing ",-7" gives ",5", and appending ",7" gives
            // ",5,7".
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll("," + id + "(?=,|$)", ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople().replaceAll(",-" + id + "(?=,|$)", ""));
            currentUser.setSubscribedPeople(currentUser.getSubscribedPeople() + "," + id);
            Toast.makeText(activity, "You're following this person now.", Toast.LENGTH_SHORT).show();
        }
        AppHelper.saveAccountToPrefs(prefs, currentUser);
        AppHelper.saveAccount(currentUser, activity.getApplicationContext());

        Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());

        // Counts positive ids only, e.g. ",5,-7" gives 1 and ids ",5"; entries that are not
        // numbers parse as 0 and are dropped.
        String[] subscriptions = currentUser.getSubscribedPeople().split(",");
        long subId;
        String ids = "";
        int following = 0;
        for (int i = 0; i < subscriptions.length; i++) {
            if (!subscriptions[i].isEmpty()) {
                subId = 0;
                try {
                    subId = Long.parseLong(subscriptions[i]);
                } catch (Exception e) {
                }
                if (subId > 0) {
                    ids += "," + subId;
                    following++;
                }
            }
        }
        Toast.makeText(activity, "You're following " + following + " people.", Toast.LENGTH_SHORT).show();
        final String finalIds = ids;

        // A second later the string is replaced by the positive ids alone and saved to preferences
        // only, so the server keeps the ",-id" entry sent above.
        v.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentUser.setSubscribedPeople(finalIds);
                AppHelper.saveAccountToPrefs(prefs, currentUser);
                Log.i("Rou", "SubscribedPeople: " + currentUser.getSubscribedPeople());
            }
        }, 1000l);
    }

    protected void setupAds(View rootView) {
        // Does nothing when ads are disabled; bannerAd and adLayout then stay null.
        if (!MyApplication.adsEnabled) return;

        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);

        bannerAd = (AdLayout) rootView.findViewById(R.id.adview);
        adLayout = (AdLayout) rootView.findViewById(R.id.adview1);
        // This fragment is the banners' AdListener.
        bannerAd.setListener(this);
        // Without a valid app key no ads are loaded.
        adLayout.setListener(this);

        try {
            AdRegistration.setAppKey(MyApplication.apiKey);
        } catch (Exception e) {
            Log.e("Amazon", "Exception thrown: " + e.toString());
            return;
        }
        loadAds();
    }

    public void setupCategoryButtons(View rootView) {

        // The 25 category buttons: button i + 1 gets category 401 + i, so button1 gives 401 and
        // button25 gives 425, all in the range where setCategoryFilter turns photos-only on.
        layoutIds = new int[]{
                R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
                R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15,
                R.id.button16, R.id.button17, R.id.button18, R.id.button19, R.id.button20,
                R.id.button21, R.id.button22, R.id.button23, R.id.button24, R.id.button25
        };

        channelButtonIds = new int[]{
                R.id.button101, R.id.button102, R.id.button103, R.id.button104, R.id.button105,
                R.id.button106, R.id.button107, R.id.button108, R.id.button109, R.id.button110,
                R.id.button111, R.id.button112, R.id.button113, R.id.button114, R.id.button115,
                R.id.button116, R.id.button117
        };

        Button button;
        int i;
        for (i = 0; i < layoutIds.length; i++) {
            final int categoryCode = i + 401;
            ((LinearLayout) rootView.findViewById(layoutIds[i])).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setCategoryFilter(categoryCode, v);
                        }
                    }
            );
        }

        // Each channel button gets an InfoClickListener with id 101 + i.
        for (i = 0; i < channelButtonIds.length; i++) {
            final int viewId = i + 101;
            ((LinearLayout) rootView.findViewById(channelButtonIds[i])).setOnClickListener(
                    new InfoClickListener(this, viewId)
            );
        }

        // The three top buttons choose categories 400, 200 and 500.
        button = (Button) rootView.findViewById(R.id.goods);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(400, v);
            }
        });

        button = (Button) rootView.findViewById(R.id.services);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(200, v);
            }
        });

        button = (Button) rootView.findViewById(R.id.channels);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setCategoryFilter(500, v);
            }
        });

        // The sign-in button gets a listener that does nothing; updateHeaderView keeps it hidden.
        button = (Button) rootView.findViewById(R.id.SignInOut);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    public void refreshOptionsPage() {
        View rootView = getView();
        setupOptionsPage(rootView);
    }

    public void setupOptionsPage(View rootView) {

        // Called with getView(), which is null before the view exists and after it is gone.
        if(rootView == null) {
            Log.e("Rou", "setup_options_page: rootView was null");
            return;
        }

        ((LinearLayout) rootView.findViewById(R.id.elelChat)).setVisibility(View.GONE);

        // With MyApplication.flagP set the list panel shows and the category buttons hide;
        // otherwise the buttons show. Both inner branches make the sign-in panel visible.
        if (MyApplication.flagP) {
            ((LinearLayout) rootView.findViewById(R.id.elel1)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.elelButtons)).setVisibility(View.GONE);
            if (!AppHelper.isNullOrEmpty(currentUserName)) {
                ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.VISIBLE);
            } else {
                ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.VISIBLE);
            }

        } else {
            ((LinearLayout) rootView.findViewById(R.id.elel1)).setVisibility(View.GONE);
            ((LinearLayout) rootView.findViewById(R.id.elelButtons)).setVisibility(View.VISIBLE);
            ((LinearLayout) rootView.findViewById(R.id.elelSignIn)).setVisibility(View.GONE);
        }

    }

    public void modifySearchCriteriaClicked(View view) {
        // A new filter choice starts over at the first page.
        batch = 0;

        Intent intent = new Intent(activity, FilterActivity.class);
        startActivity(intent);
    }

    public void showChatDialog(final Offer offer) {

        Log.i("Rou", "Running ChatDialog.");

        // Builds the chat dialog for the partner stored under the message_* keys and the optional
        // offer, marks the thread read and syncs messages.
        if (AppHelper.isNullOrEmpty(currentUserName)) {
            //We don't allow chatting without signing in as some users may leave their chat
            //open while they are gone and others hop on their account.
            Log.w("Rou", "Not logged in in ChatDialog.");
            return;
        }

        // Replaces the dialog field, which onActivityResult then uses for photo results.
        dialog = new AppCompatDialog(activity);

        // Must come before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//Dismiss the title bar

        // Doubles as the loop flag below and is reset by the dismiss listener.
        chatDialogOpen = false;

        // Retry until the layout inflates; a leftover message fragment is removed after each failure
        while (!chatDialogOpen) {
            try {
                dialog.setContentView(R.layout.chat_dialog);
                chatDialogOpen = true;
                messagesFragment = (MessagesFragment) MainActivity.currentActivity.getFragmentManager().findFragmentById(R.id.msg_list);
            } catch (Exception e) {
                e.printStackTrace();

                FragmentManager fragmentManager = MainActivity.currentActivity.getFragmentManager();

                messagesFragment = (MessagesFragment) fragmentManager.findFragmentById(R.id.msg_list);
                if(messagesFragment != null)
                    fragmentManager.beginTransaction().remove(messagesFragment).commit();
                // The removal runs now, as the loop keeps the main thread from running it later.
                fragmentManager.executePendingTransactions();
            }
        }

        dialog.setTitle("Instant Messages");

        View titleTextView = dialog.findViewById(R.id.title);
        MainActivity.centerTextView((TextView) titleTextView);

        // Without the title view the dialog is not shown.
        if (dialog.findViewById(R.id.titleTextView) == null) {
            Log.e("Rou", "titleTextView in ChatDialog was not found!");
            return;
        }

        ImageView creatorImage = (ImageView) dialog.findViewById(R.id.creatorImage);
        // Avatar of the chat partner.
        AppHelper.loadAccountByName(prefs.getString("message_from_email", ""), creatorImage);

        // The offer panel shows only with an offer and a stored offer id above 0.
        if (offer != null && prefs.getLong("message_offer_id", 0) > 0)
            PlaceViewBinder.loadTicketImage((ImageView) dialog.findViewById(R.id.offerImage), offer.getImageKey().getId(), true);
        else
            dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);

        ((TextView) dialog.findViewById(R.id.titleTextView)).setText(prefs.getString("message_from_name", ""));
        ((TextView) dialog.findViewById(R.id.titleTextView2)).setText(Html.fromHtml("<font color = " + OfferDetailsActivity.accentColor + ">Click here to see her/his profile.</font>"));
        if (offer != null) {
            ((TextView) dialog.findViewById(R.id.offerTitleTextView)).setText(Html.fromHtml("<b><font color=" + OfferDetailsActivity.highlightColor + ">" + offer.getTitle() + "</font></b>"));
            ((TextView) dialog.findViewById(R.id.offerTitleTextView2)).setText(Html.fromHtml("<font color = " + OfferDetailsActivity.accentColor + ">Click here to see the details.</font><br>"));
        }

        // Tapping the partner opens their offers if their profile is in pendingRequests under
        // their email.
        dialog.findViewById(R.id.creatorLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MyApplication.pendingRequests.containsKey(prefs.getString("message_from_email", ""))) {
                    selectAnotherPersonsAccount(prefs.getString("message_from_email", ""));
                    dialog.dismiss();
                } else {
                    Toast.makeText(activity, "Sorry, an error occurred loading the account.", Toast.LENGTH_LONG).show();
                    Log.e("Rou", "Account not loaded for: " + prefs.getString("message_from_email", ""));
                }
            }
        });

        dialog.findViewById(R.id.offerLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (offer != null) {
                    OfferDetailsActivity.currentOffer = offer;
                    OfferDetailsActivity.mainActivity = MainActivity2.this;
                    Intent intent = new Intent(activity, OfferDetailsActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The arrow toggles the partner and offer panels; the offer panel comes back only under
        // the same condition as above.
        dialog.findViewById(R.id.arrow_button).bringToFront();

        dialog.findViewById(R.id.arrow_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialog.findViewById(R.id.creatorLinearLayout).getVisibility() == View.VISIBLE) {
                    ((ImageButton) dialog.findViewById(R.id.arrow_button)).setImageResource(R.drawable.arrow_down_float);
                    dialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);
                    dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                } else {
                    ((ImageButton) dialog.findViewById(R.id.arrow_button)).setImageResource(R.drawable.arrow_up_float);
                    dialog.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                    if (offer != null && prefs.getLong("message_offer_id", 0) > 0)
                        dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.VISIBLE);
                    else
                        dialog.findViewById(R.id.offerLinearLayout).setVisibility(View.GONE);
                }
            }
        });

        final ImageButton sendButton = (ImageButton) dialog.findViewById(R.id.send_btn);

        final ImageButton photoButton = (ImageButton) dialog.findViewById(R.id.photo_btn);

        dialog.show();

        // Window attributes set after show make the dialog fill the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        final EditText sendText = (EditText) dialog.findViewById(R.id.msg_edit);

        // A new chat starts with no pending photo.
        MyApplication.bitmapList.clear();

        photoButton.setOnClickListener(new PhotoOptionsClickListener(this, photoButton));

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String message = sendText.getText().toString().trim();

                String image = "";

                // The first pending photo is sent as PNG in Base64; "-1" marks an encoding
                // failure, which is reported and dropped.
                if (MyApplication.bitmapList.size() > 0) {
                    try {
                        Bitmap bitmap = MyApplication.bitmapList.get(0);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        image = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                        image = "-1";
                    }
                }

                Log.i("Rou", "imageStr.length()=" + image.length());
                Log.i("Rou", "imageStr=" + image);

                if (image.equals("-1")) {
                    image = "";
                    Toast.makeText(activity, "An error occurred sending the image.", Toast.LENGTH_LONG).show();
                }

                // A send needs text or an image.
                if (AppHelper.isNullOrEmpty(message) && image.isEmpty()) {
                    Toast.makeText(activity, "Message was empty!", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String imageData = image;

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // Large images are sent as numbered chunks of 3000 characters; the text goes with the last one
                        if (imageData.length() > 3000) {
                            // total is the index of the last chunk. E.g. 7000 characters give
                            // total 2 and chunks 0/2 (0–3000), 1/2 (3000–6000) and 2/2
                            // (6000–7000), the text going with the last; 6000 characters give
                            // total 1 and two chunks. Sends are 100 ms apart.
                            int total = ((imageData.length() - 1) / 3000);
                            for (int i = 0; i <= total; i++) {
                                if ((i + 1) * 3000 >= imageData.length()) {
                                    MessageSender.sendMessage(message, i + "/" + total + ":" + imageData.substring(i * 3000), currentUser.getRegId(),
                                            prefs.getString("message_from_reg_id", ""), memberName,
                                            prefs.getString("message_from_name", ""), currentUserName,
                                            prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                                } else {
                                    MessageSender.sendMessage("", i + "/" + total + ":" + imageData.substring(i * 3000, (i + 1) * 3000), currentUser.getRegId(),
                                            prefs.getString("message_from_reg_id", ""), memberName,
                                            prefs.getString("message_from_name", ""), currentUserName,
                                            prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Up to 3000 characters go in one message prefixed "0/0:", or with no
                            // image part when there is no image.
                            MessageSender.sendMessage(message, imageData.isEmpty()? "" : "0/0:" + imageData, currentUser.getRegId(),
                                    prefs.getString("message_from_reg_id", ""), memberName,
                                    prefs.getString("message_from_name", ""), currentUserName,
                                    prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0));
                        }
                    }
                }).start();

                // The input is reset right away, while the background thread is still sending.
                MyApplication.bitmapList.clear();
                photoButton.setImageResource(R.drawable.camera);
                setImageButtonWidth(photoButton, 50);

                sendText.setText("");
            }
        });

        // On opening, an empty detailed message with "true" as its last argument is sent with the
        // partner's ids.
        MessageSender.sendMessageDetailed("", "", currentUser.getRegId(),
                prefs.getString("message_from_reg_id", ""), currentUser.getCreatorName(),
                prefs.getString("message_from_name", ""), currentUser.getName(),
                prefs.getString("message_from_email", ""), prefs.getLong("message_offer_id", 0),
                "", "true");

        // Marks this partner's thread read directly in the profile table.
        SQLiteDatabase db = new DataProvider.DatabaseHelper(activity).getWritableDatabase();
        db.execSQL("update profile set is_unread = 0 where email = ?",
                new Object[]{prefs.getString("message_from_email", "")});
        db.close();

        // After the sync, the message fragment, if found at inflation, reloads its messages.
        MessageSync.sync(getActivity(), new MessageSyncCallback() {
            @Override
            public void onComplete(boolean success) {
                MessagesFragment fragment = messagesFragment;
                if (fragment != null)
                    fragment.refreshMessages();
            }
        });

        // Dismissal clears the open flag and the pending-chat keys, so OfferSearchTask does not
        // reopen the chat, and removes the message fragment so the next inflation starts without
        // it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                MainActivity2.chatDialogOpen = false;
                MainActivity2.prefsEditor.putString("message_msg", "");
                MainActivity2.prefsEditor.putLong("message_offer_id", 0);
                MainActivity2.prefsEditor.commit();

                //Remove current messagesFragment from the Fragment Manager
                FragmentManager fragmentManager = MainActivity.currentActivity.getFragmentManager();
                MainActivity2.messagesFragment = (MessagesFragment) fragmentManager.findFragmentById(R.id.msg_list);
                if(MainActivity2.messagesFragment != null)
                    fragmentManager.beginTransaction().remove(MainActivity2.messagesFragment).commit();
            }


        });
    }

    // AdListener method. This is called when an ad failed to load.
    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        Log.w("Amazon", "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
    }

    // AdListener method. This is called when an ad has loaded.
    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("Amazon", adProperties.getAdType().toString() + " Ad loaded successfully.");
    }

    // AdListener method. This is called when a banner ad expanded.
    @Override
    public void onAdExpanded(Ad ad) {
        Log.d("Amazon", "Ad expanded.");
    }

    // AdListener method. This is called when an ad collapsed.
    @Override
    public void onAdCollapsed(Ad ad) {
        Log.d("Amazon", "Ad collapsed.");
    }

    // AdListener method. This is called when an interstitial ad is about to dismiss.
    @Override
    public void onAdDismissed(Ad ad) {
        Log.d("Amazon", "Ad dismissed.");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
     
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " +
                requestCode + "," + resultCode + "," + data);

        // Request 110 is the contact pick from Find People: the chosen entry's email goes into the
        // dialog's email field, and an empty one is reported. A cancelled pick does nothing.
        if (requestCode == 110) {
         // Check if the request is successful
            String email = "";
            Uri uri;
         if (resultCode == Activity.RESULT_OK) {
             Cursor c = null;
             try {
                 uri = data.getData();
                 String[] projection = new String[] {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                 ContactsContract.CommonDataKinds.Email.DATA};
                 c = activity.getContentResolver().query(uri, projection, null, null, null);
                 if(c != null) {
                     int col = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                     if (c.moveToFirst()) {
                         email = c.getString(c.getColumnIndex(projection[1]));
                         String name = c.getString(col);
                         Log.i("Rou", "Got email: " + email + " for " + name);
                     }
                 }
             } catch (Throwable e) {
                 Log.e("Rou", "Failed to get email data", e);
             } finally {
                 if (c != null) {
                     c.close();
                 }
                 Log.i("Rou", "contact email: " + email);
                 EditText emailEditText1 = emailEditText;
                 if (emailEditText1 != null) {
                     emailEditText1.setText(email);
                 }
                 if (email.length() == 0) {
                     Toast.makeText(activity, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                 }
             }
         }
        }
        else
        if (requestCode == 100) {

            // Request 100 is the camera screen started by saveCameraImage; it looks the photo
            // button up in the dialog field.
            ImageButton photo_btn = (ImageButton) dialog
                    .findViewById(R.id.photo_btn);
            if (resultCode == Activity.RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                // The first captured bitmap becomes the photo button's image at 100 dp; a cancel
                // sets the button back to 50 dp.
                photo_btn.setImageBitmap(MyApplication.bitmapList.get(0));
                setImageButtonWidth(photo_btn,100);
            } else {
                setImageButtonWidth(photo_btn,50);
            }

        }

        // Request 104 is the gallery pick. The path comes from PathUtils or its fallback; the file
        // is decoded with MainActivity.decodeScaledBitmap at 200 and queued as the pending photo.
        // Any miss reports an empty path, narrows the button and clears imagePath.
        if (requestCode == 104) {
            // With no data, imagePath keeps its earlier value, such as the file chosen by
            // saveCameraImage, and that file is used if it exists.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        imagePath = PathUtils.getPath(activity, uri);
                        if (imagePath == null || imagePath.isEmpty()) {
                            imagePath = PathUtils.getPathFallback(activity, uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }
                }
                Log.i("Rou", "Image selected as fileUri specified in the Intent:  "+imagePath);
            }

            if (imagePath != null && !imagePath.isEmpty()) {
                ImageView imageView1 = (ImageView) dialog.findViewById(R.id.imageView1);
                if (imageView1!= null)
                    imageView1.setVisibility(View.VISIBLE);
                File tempFile = new File(imagePath);
                if (tempFile.exists()) {
                    Log.i("Rou", "onActivityResult received image: " + tempFile.getAbsolutePath());
                    tempFile.setReadable(true, false);
                    Bitmap thumbnail = MainActivity.decodeScaledBitmap(tempFile.getAbsolutePath(), 200);
                    if (thumbnail != null) {
                        MyApplication.bitmapList.add(thumbnail);
                        ImageButton photo_btn = (ImageButton) dialog.findViewById(R.id.photo_btn);
                        photo_btn.setImageBitmap(MyApplication.bitmapList.get(0));
                        setImageButtonWidth(photo_btn, 100);
                        return;
                    }
                }
            }
            Toast.makeText(activity, "Image path was empty!", Toast.LENGTH_LONG).show();
            ImageButton photo_btn = (ImageButton) dialog.findViewById(R.id.photo_btn);
            setImageButtonWidth(photo_btn,50);
            imagePath = "";
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.activity_main2, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("Rou", "MainActivity2 onCreateView() called.");
        // The host must be a HostActivity. A fragment not yet attached finishes the activity, and
        // the method still goes on.
        activity = (HostActivity) getActivity();
        if (!isAdded()) {
            activity.finish();
        }

        showProgress(false);

        setHasOptionsMenu(true);
        // The static root from an earlier creation is detached before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            rootView = inflater.inflate(R.layout.activity_main2, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // Leftover offers from an earlier view are cleared.
        if (offers == null) {
            offers = new ArrayList<>();
        }
        else
            offers.clear();


        setupAds(rootView);

        listView = (ListView) rootView.findViewById(R.id.PlacesList);
        listView.setOnItemClickListener(itemClickListener);
        emptyText = (TextView) rootView.findViewById(R.id.PlacesListLabel);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Pull to refresh reloads from the first page and lets the options page show again.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("Amazon", "onRefresh called from SwipeRefreshLayout");
                MyApplication.skipOptionsPage = false;
                try {
                    refreshOffers();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    Log.e("Rou", t.toString());
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView _view, int _firstVisibleItem,
                                 int _visibleItemCount, int _totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to its very top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only while the first row is visible and its top is
                // not scrolled above the list.
                swipeRefresh.setEnabled((_firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                if (listView == null || listView.getAdapter() == null)
                    return;
                // Load the next batch once the end of the list is reached, at most every 5 seconds
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& (listView.getLastVisiblePosition() - listView.getFooterViewsCount()) >= (listView.getAdapter().getCount()-1)) {
                    // Reaching the last row while idle loads the next page: the adapter count
                    // includes the reviews header, and footers are subtracted from the last
                    // position. Skipped within 5 s of the previous load or while
                    // MyApplication.loadingMore is set.
                    Log.i("Rou", "Nice! REACHED BOTTOM!");
                    long timeMillis = AppHelper.nowMillis();
                    if (timeMillis - lastBottomLoadTime < 5000) {
                        return;
                    }
                    if (MyApplication.loadingMore) {
                        return;
                    }
                    lastBottomLoadTime = AppHelper.nowMillis();
                    // Without resetList, the next search appends the new page to offers.
                    batch++;
                    onRetrievePlaces(null);
                }
                int firstVisibleItemPosition = listView.getFirstVisiblePosition();
            }
        });

        // Location updates start only with permission; none is requested here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("Rou", "request permission onCreateView");
        } else {
            locationHelper.startLocationUpdates(activity);
        }
        // Preferences must be ready before loadCurrentUser, which reads the stored profile.
        prefs = activity.getSharedPreferences("UserAccount", 0);
        prefsEditor = prefs.edit();
        loadCurrentUser();
        EditText editText = (EditText) rootView.findViewById(R.id.editText1);
        editText.setText("");
        hideKeyboard(editText);


        updateHeaderView();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);
        Drawable mDrawable = new ColorDrawable(Color.parseColor("#07BAAD"));
        actionBar.setBackgroundDrawable(mDrawable);
        actionBar.setDisplayShowTitleEnabled(true);
        // The title is turned on and then off, so the bar ends up with no title.
        actionBar.setDisplayShowTitleEnabled(false);

        FeedDatabaseHelper dbHelper = new FeedDatabaseHelper(activity);

        // Paging state is reset so the first search after this view builds a new adapter and both
        // timers start fresh.
        adapter = null;
        listData = null;
        batch = 0;
        lastRefreshTime = 0;
        lastBottomLoadTime = 0;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menuAbout:
                startActivity(new Intent(activity, CrossfadeActivity.class));
                return true;
            case R.id.menuAddOffer:
                ((MainActivity)activity).createOfferClicked((Button) activity.findViewById(R.id.MyAccount));
                return true;
            case R.id.menuShareApp:
                MainActivity.shareApp();
                return true;
            case R.id.menuReviewApp:
                MainActivity.showRateAppDialog();
                return true;
            case R.id.menuRefresh:
                // Refresh clears the image caches, pendingIds and pendingRequests before
                // reloading.
                if (MyApplication.bitmapCacheById != null)
                    MyApplication.bitmapCacheById.clear();
                if (MyApplication.bitmapCacheByUrl != null)
                    MyApplication.bitmapCacheByUrl.clear();
                if (MyApplication.pendingIds != null)
                    MyApplication.pendingIds.clear();
                if (MyApplication.pendingRequests != null)
                    MyApplication.pendingRequests.clear();
                refreshOffers();
                return true;
            case R.id.menuChatList:
                loadChats();
                return true;
            case R.id.menuSearchFilter:
                modifySearchCriteriaClicked(null);
                return true;
            case R.id.menuPrivacyPolicy:
                    startActivity(new Intent(activity, ScreenSlideActivity.class));
                return true;
            case android.R.id.home:
                ((LinearLayout)activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
                ((LinearLayout)activity.findViewById(R.id.elelButtons)).setVisibility(View.VISIBLE);

                // Home returns from the list panel to the category buttons and hides the keyboard.
                hideKeyboard((EditText) activity.findViewById(R.id.editText1));
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return true;
            case R.id.menuHelp:
                String info =
                        "You can create an offer by pressing the '+' sign above (at the top right of screen).\u00A0"
                                + " Press the magnifier icon above to see Search Filters.  You can also browse, share, save in your wishlist and compare all personal offers as well as the offers in retailers' stores.  You can also pay for your items by credit card if the seller has set up their bank information on their profile.";
                showMessageDialog("Information", info);
                return true;
            case R.id.menuFindPeople:
                showFindPeopleDialog();
              return true;

            case R.id.menuPeopleIFollow:
                showIFollowClicked(null);
                return true;
            case R.id.menuPeopleFollowingMe:
                showMyFollowersClicked(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates and ends the polling thread; a failure stopping updates is only
        // logged.
        MyApplication.markActivityPaused();
        try {
            locationHelper.stopLocationUpdates();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // Stops the polling thread started in onResume()
        loading = true;
    }


    @Override
    public void onResume() {
        Log.i("Rou", "MainActivity2 onResume() called");
        // The options page is set up unless MyApplication.skipOptionsPage is set.
        if (!MyApplication.skipOptionsPage)
            setupOptionsPage(this.getView());

        // Check to see if the permission has been granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationHelper.startLocationUpdates(activity);
        }

        MyApplication.markActivityResumed();

        try {
            // Refreshes the rows in place and notifies the bound adapter; a missing adapter, or
            // one wrapped for the reviews header, makes the cast fail and falls back to
            // setupOfferViews.
            buildOfferListData(offers);
            ((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        catch (Exception e) {
            Log.e("Rou", "offersListView.getAdapter() null");
            setupOfferViews();
        }

        super.onResume();

        try {
            locationHelper.startLocationUpdates(activity);
        } catch (Throwable t) {
            Log.e("Rou", "error: " + t.getMessage());
            t.printStackTrace();
        }

        // Cleared before the new thread starts so its loop runs.
        loading = false;

        // Polls every 200 ms until paused: loads visible icons and refreshes the offers when due
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // The loop runs until onPause sets loading to true or a later onResume starts
                // another polling thread. Each pass sleeps 200 ms and
                // then posts its work to the UI thread, because list views may only be touched
                // there.
                while (!loading && pollThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Even ticks load icons for the visible rows and four more below,
                                // stopping at the first row beyond itemIds or offers.
                                lastRefresh++;
                                if (lastRefresh % 2 == 0) {
                                    if (MyApplication.placesRequested && offers != null) {
                                        int startIndex = listView.getFirstVisiblePosition();
                                        int endIndex = listView.getLastVisiblePosition();
                                        for (int i = startIndex; i <= endIndex + 4; i++) {
                                            if (itemIds == null)
                                                break;
                                            if (i >= itemIds.size())
                                                break;
                                            if (itemIds.get(i) >= offers.size())
                                                break;
                                            Offer offer = offers.get(itemIds.get(i));
                                            View listItem = getChildViewAt(i, listView);
                                            ImageView icon = null;
                                            if (listItem != null)
                                                icon = (ImageView) listItem.findViewById(R.id.place_Icon);
                                            // A URL image is loaded through its cache key,
                                            // otherwise the stored image ticket.
                                            if (!AppHelper.isNullOrEmpty(offer.getImageUrl()))
                                                PlaceViewBinder.loadPictureUrl(icon, getPictureKey(offer), false);
                                            else if (offer.getImageKey() != null)
                                                PlaceViewBinder.loadTicketImage(icon, offer.getImageKey().getId(), false);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // The reload part runs only after onRetrievePlaces, only when the last
                            // refresh is more than 2.5 s old, and only when lastActiveTime is
                            // newer than it. E.g. a refresh at 10 000 ms and a request at 11 000
                            // ms start a search on the first tick after 12 500 ms.
                            if (!MyApplication.placesRequested)
                                return;
                            if (AppHelper.nowMillis() - lastRefreshTime <= 2500 || lastRefreshTime >= MyApplication.lastActiveTime) {
                                return;
                            }
                            if (getView() == null) return;
                            setupOptionsPage(getView());
                            Log.i("Rou", "Refreshing offers for: " + currentUserName + " " + accountNumberValue);
                            System.gc();
                            // Within two seconds after MainActivity.lastBackTime the location
                            // check runs again.
                            if (AppHelper.nowMillis() < MainActivity.lastBackTime + 2 * DateUtils.SECOND_IN_MILLIS) {
                                MainActivity.checkLocationForPosting(activity, locationHelper, false);
                            }
                            // A pending chat request loads the chat list instead of searching, so
                            // lastRefreshTime is set here; a search sets it in
                            // OfferSearchTask.onPreExecute right away, so the next tick 200 ms
                            // later does not start a second one.
                            if (MyApplication.chatsRequested) {
                                lastRefreshTime = AppHelper.nowMillis();
                                loadChats();
                                MyApplication.chatsRequested = false;
                            } else {
                                new OfferSearchTask().execute(currentUserName);
                            }
                        }
                    });
                }
            }
        };

        Thread t = new Thread(r);
        // Stored before start so the new thread passes its loop check; an older thread sees the
        // change and exits.
        pollThread = t;
        t.start();

    }

    public void onRetrievePlaces(View view){
        // Marks a reload as wanted: placesRequested and a fresh lastActiveTime make the polling
        // thread start a search on a tick once 2.5 s have passed since the last one.
        MainActivity.checkLocationForPosting(activity, locationHelper, false);
        MyApplication.placesRequested = true;
        setupOptionsPage(this.getView());
        loadAds();
        MyApplication.lastActiveTime = AppHelper.nowMillis();
   }

    @Override
    public void onStart() {
        Log.i("Rou", "MainActivity2 onStart() called");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("Rou", "MainActivity2 onStop() called");
        super.onStop();
    }

        @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        setupOptionsPage(view);
        setupCategoryButtons(view);
        // Runs on every view creation, rescheduling the location alarm.
        enableReceivers(activity.getApplicationContext());
        MyApplication.skipOptionsPage = false;
        int barnum = prefs.getInt("special_offer", 0);
        // The chat container is looked up in the activity.
        chatContainer = (ViewGroup)activity.findViewById(R.id.container);
    }

    public void updatePlacesUi() {
        // Posts to the UI thread, so the parsers and the geocoding thread can call it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    listView =
                            (ListView) activity.findViewById(R.id.PlacesList);
                    // Same choice as setupOfferViews: a new adapter when none or no rows exist,
                    // otherwise rows refilled in place.
                    if (adapter == null || listData == null || listData.size() == 0) {
                        Log.i("Rou", "updateUI from the scratch");
                        adapter = createAdapter(offers);
                        listView.setAdapter(adapter);
                    }
                    else {
                        Log.i("Rou", "updateUI incremental");
                        buildOfferListData(offers);

                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }
                    ((SimpleAdapter)adapter).notifyDataSetChanged();
                    listView.invalidateViews();

                    // Inside a channel the label stays visible for the channel title.
                    if (prefs.getLong("parent_channel_id", 0) > 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else
                        emptyText.setVisibility(View.GONE);
                } catch (Throwable t) {
                    Log.e("Rou", t.toString() + " " + t.getMessage() + " " + t.getStackTrace());
                    t.printStackTrace();
                }
            }
        });
    }


    public void showIFollowClicked(View v) {
        if (isNotSignedIn()) {
            showSignInDialog("");
            return;
        }
        // The subscription string may still hold ",-id" entries in the second after an unfollow.
        String query = "";
        if (currentUser != null)
            query = currentUser.getSubscribedPeople();
        filterText = "People who I follow:";
        new FollowersTask().execute(query);
    }

    public void showMyFollowersClicked(View v) {
        if (isNotSignedIn()) {
            showSignInDialog("");
            return;
        }
        // The followers list as stored in the profile.
        String query = "";
        if (currentUser != null)
            query = currentUser.getPeopleFollowingMe();
        filterText = "My followers:";
        new FollowersTask().execute(query);
    }

    // Loads the followers of an account and shows them in a dialog
    class FollowersTask extends AsyncTask<String, Void, ItemPage> {
        private TextView labelView;
        private ListView followersList;
        private Dialog dialog;
        /**
         * Replaced by the server result in onPostExecute; a row tap looks its profile up by
         * position.
         */
        private List<UserProfile> followers = new ArrayList<>();

        /**
         * Builds one row per profile: icon, name, rating, distance and a phone note.
         */
        private ListAdapter buildAdapter(List<UserProfile> list) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (UserProfile profile : list) {
                Map<String, Object> map = new HashMap<>();
                // A negative id refers to an uploaded profile image
                map.put("offerIcon",
                        profile.getImageTicket() != null && profile.getImageTicket().longValue() > 0L
                        ? (Object) Long.valueOf(profile.getImageTicket().longValue() * -1L)
                        : profile.getImageUrl() != null && !profile.getImageUrl().isEmpty() ? profile.getImageUrl()
                        : Integer.valueOf(cyralix.offeria.R.drawable.person_small));
                // The same negated ticket id is recorded in MyApplication.sentIds.
                if (profile.getImageTicket() != null && profile.getImageTicket() > 0L) {
                    MyApplication.sentIds.add(Long.valueOf(profile.getImageTicket().longValue() * -1L));
                }
                map.put("offerTitle", profile.getName());
                // Average of cumRatings over numRatings with one decimal, e.g. 23 over 5 gives
                // "4.6/5.0 (5 ratings)"; no ratings give "N/A".
                String rating = new StringBuilder().append("Rating: ")
                        .append(profile.getNumRatings().intValue() > 0
                        ? String.format("%.1f", Float.valueOf(profile.getCumRatings().floatValue() / profile.getNumRatings().intValue())) + "/5.0 ("
                        + profile.getNumRatings() + " ratings)" : "N/A").append("<br>").toString();
                GeoPoint point = new GeoPoint();
                point.setLatitude(profile.getLatitude());
                point.setLongitude(profile.getLongitude());
                String distance = "<font color=\"gray\">" + (MainActivity2.locationHelper.getLocation() != null && profile.getLatitude() != null
                        ? MainActivity2.this.describeOffer(point) : "Distance information unavailable") + "</font><br>";
                String details = rating + distance;
                // The phone note shows only when the person allows SMS and has a number.
                if (profile.getSendSms() != null && profile.getSendSms() && profile.getPhone() != null && !profile.getPhone().isEmpty()) {
                    details = details + "<font color=\"blue\">Phone number on file.</font>";
                }
                map.put("offerDetails", details);
                data.add(map);
            }
            SimpleAdapter adapter = new SimpleAdapter(MainActivity2.activity, data, cyralix.offeria.R.layout.person_item,
                    new String[]{"offerIcon", "offerTitle", "offerDetails"},
                    new int[]{cyralix.offeria.R.id.person_Image, cyralix.offeria.R.id.offer_name,
                    cyralix.offeria.R.id.offer_description}) {
                @Override
                public View getView(final int position, View view, ViewGroup group) {
                    // The delete button of the shared row layout is hidden, and a tap opens that
                    // person's offers and closes the dialog.
                    View itemView = super.getView(position, view, group);
                    ((ImageButton) itemView.findViewById(cyralix.offeria.R.id.delete_button)).setVisibility(View.GONE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        // Makes the profile the viewed account and stores its name and id for the
                        // person filter.
                        private void selectPerson(UserProfile profile) {
                            MainActivity2.anotherPersonsAccount = profile;
                            MyApplication.profileCache.put(profile.getKey().getId(), profile);
                            MainActivity2.prefsEditor.putString("another_persons_name", profile.getName());
                            MainActivity2.prefsEditor.putLong("another_persons_account", profile.getKey().getId());
                            MainActivity2.prefsEditor.commit();
                        }

                        // Resets filters, sets the person filter with photos off, clears several
                        // MyApplication flags and reloads.
                        private void showOtherOffersClicked(View view) {
                            MainActivity.resetFilters();
                            MainActivity2.prefsEditor.putBoolean("only_another_persons_activity", true);
                            MainActivity2.prefsEditor.putBoolean("only_with_photos", false);
                            MainActivity2.prefsEditor.commit();
                            MyApplication.resend = false;
                            MyApplication.getParent = false;
                            MyApplication.getComments = false;
                            MyApplication.getChildren = false;
                            try {
                                MainActivity.lastSearchState = AppHelper.loadSearchState();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            MyApplication.refreshPending = false;
                            MainActivity2.this.refreshOffers();
                        }

                        @Override
                        public void onClick(View clicked) {
                            Log.i("Rou", "position=" + position);
                            selectPerson(FollowersTask.this.followers.get(position));
                            showOtherOffersClicked(null);
                            FollowersTask.this.dialog.dismiss();
                        }
                    });
                    return itemView;
                }
            };
            adapter.setViewBinder(new PlaceViewBinder(cyralix.offeria.R.id.person_Image, cyralix.offeria.R.id.offer_name,
                    cyralix.offeria.R.id.offer_description));
            return adapter;
        }

        @Override
        protected ItemPage doInBackground(String... params) {
            Log.i("Rou", "Followers: " + params[0]);
            // An empty query returns null without a request, which shows "No followers!".
            boolean empty = AppHelper.isNullOrEmpty(params[0]);
            ItemPage result = null;
            if (empty) {
                return null;
            }
            UserApi.Builder builder = RequestHelper.configureRequest(new UserApi.Builder(new NetHttpTransport(), new GsonFactory(), null));
            builder.setApplicationName(MyApplication.currentTag);
            UserApi api = builder.build();
            try {
                result = api.getFollowers(params[0]).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ItemPage result) {
            MainActivity2.this.showProgress(false);
            // At least one follower opens the dialog; none, or a failed request, shows a toast.
            if (result != null && result.getItems() != null && result.getItems().size() >= 1) {
                (dialog = new AppCompatDialog(MainActivity2.activity)).setContentView(cyralix.offeria.R.layout.followers_dialog);
                dialog.setTitle("Followers");
                MainActivity.centerTextView((TextView) dialog.findViewById(cyralix.offeria.R.id.title));
                // -1 is MATCH_PARENT, widening the dialog.
                dialog.getWindow().getAttributes().width = -1;
                labelView = (TextView) dialog.findViewById(cyralix.offeria.R.id.FollowersListLabel);
                followersList = (ListView) dialog.findViewById(cyralix.offeria.R.id.FollowersList);
                followersList = (ListView) dialog.findViewById(cyralix.offeria.R.id.FollowersList);
                Button button = (Button) dialog.findViewById(cyralix.offeria.R.id.cancel);
                labelView.setText(MainActivity2.this.filterText);
                followers = result.getItems();
                Log.i("Rou", "Num received followers " + followers.size());
                // Each received profile is cached by its key id.
                for (int i = 0; i < followers.size(); i++) {
                    MyApplication.profileCache.put(followers.get(i).getKey().getId(), followers.get(i));
                }
                ListAdapter adapter = buildAdapter(followers);
                followersList.setAdapter(adapter);
                dialog.show();
                // Size the list to the total height of its rows
                int widthSpec = View.MeasureSpec.makeMeasureSpec(followersList.getWidth(), 0);
                View view = null;
                int totalHeight = 0;
                // Measures every row and sums the heights plus dividers, so the list is tall
                // enough for all rows, e.g. three 120 px rows with 2 px dividers give 364 px.
                for (int i = 0; i < adapter.getCount(); i++) {
                    view = adapter.getView(i, view, followersList);
                    if (i == 0) {
                        view.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, -2));
                    }
                    view.measure(widthSpec, 0);
                    totalHeight += view.getMeasuredHeight();
                }
                ViewGroup.LayoutParams layoutParams = followersList.getLayoutParams();
                layoutParams.height = totalHeight + followersList.getDividerHeight() * (adapter.getCount() - 1);
                followersList.setLayoutParams(layoutParams);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FollowersTask.this.dialog.dismiss();
                    }
                });
                return;
            }
            Log.e("Rou", "No followers!");
            Toast.makeText(MainActivity2.activity, "No followers!", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            MainActivity2.this.showProgress(true);
        }
    }

    class OfferSearchTask extends AsyncTask<String, Void, OfferList> {

        /**
         * Private, so only this file creates it.
         */
        private OfferSearchTask() {}

        /**
         * For a channel that is not a retailer and has a stored channel offer, puts that offer
         * first and returns true.
         */
        private boolean prependParentOffer() {
            if (prefs.getLong("parent_channel_id", 0L) > 0L
                    && !prefs.getBoolean("parent_channel_is_retailer", false) && parentOffer != null) {
                List<Offer> list = offers;
                if (list != null) {
                    list.add(0, parentOffer);
                    return true;
                }
            }
            return false;
        }

        /**
         * Each request is fixed at 25 items. The start offset selects the page, and the query is
         * encoded.
         */
        private String buildSearchUrl(String query, int start) {
            // E.g. page 2 starts at item 51.
            Log.i("Rou", "page number: " + batch + ", start number: " + start);
            return "https://developer.api.walmart.com/api-proxy/service/affil/product/v2/search?publisherId=YOUR_PUBLISHER_ID&numItems=25&query="
                    + Uri.encode(query) + "&sort=bestseller&responseGroup=full&start=" + start;
        }

        @Override
        protected void onPreExecute() {
            Log.i("Rou", "The mechanical refresh offers begins here.");
            // Set first, so the polling thread's next tick does not start a second search.
            lastRefreshTime = AppHelper.nowMillis();

            emptyText.setVisibility(View.GONE);
            // Category 500 shows the label; outside a channel it reads as the mall heading.
            if (prefs.getInt("category_filter", 0) == 500) {
                emptyText.setVisibility(View.VISIBLE);
                if (prefs.getLong("parent_channel_id", 0) == 0) {
                    emptyText.setText("M A L L  ( S T O R E S )");
                    emptyText.setGravity(Gravity.CENTER);
                }
            }

            // Without the CheckIn button in the layout, progress and button states are left alone.
            if (activity.findViewById(R.id.CheckIn) == null) return;

            ((ImageButton) activity.findViewById(R.id.CheckIn)).setEnabled(false);
            ((Button) activity.findViewById(R.id.MyAccount)).setEnabled(false);


            showProgress(true);

            // A pending chat switches to the chat panel.
            if (prefs.getString("message_msg", "").equals("showChatDialog()")) {
                ((LinearLayout) activity.findViewById(R.id.elelChat)).setVisibility(View.VISIBLE);
                ((LinearLayout) activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
                ((LinearLayout) activity.findViewById(R.id.elelButtons)).setVisibility(View.GONE);
            }

            // The person panel is hidden on the first page; onPostExecute shows it again for a
            // person filter.
            if (batch == 0)
                activity.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);


            updateHeaderView();

        }

        @Override
        protected OfferList doInBackground(String... params) {
            Location location = locationHelper.getLocation();
            // A stored default zip code takes priority over the device position; if it cannot be
            // geocoded, the fixed default coordinates stay, as they do with no zip code and no
            // fix.
            boolean noZipcode = AppHelper.isNullOrEmpty(prefs.getString("default_zipcode", ""));
            double lat = 47.67399;
            double lon = -122.12151;
            if (!noZipcode) {
                // Given a zipcode, retrieve latitude and longitude for that location
                Geocoder coder = new Geocoder(activity);
                String source = prefs.getString("default_zipcode", "90210");
                try {
                    List<Address> addresses = coder.getFromLocationName(source, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        lat = address.getLatitude();
                        lon = address.getLongitude();
                    }
                } catch (Exception e) {}
            } else if (location != null) {
                lat = location.getLatitude();
                lon = location.getLongitude();
            }
            Log.i("Rou", "My latitude: " + lat);
            SearchApi.Builder builder = RequestHelper.configureRequest(new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), RequestInitializers.createInitializer()));
            builder.setApplicationName(MyApplication.currentTag);
            OfferList cloudResponse = null;
            SearchApi api;
            try {
                // A cached client; if building it fails, the task returns null.
                api = builder.setCached(true).build();
            } catch (Throwable t) {
                Log.e("Rou", t.getMessage(), t);
                t.printStackTrace();
                return null;
            }
            // The profile and filters are reloaded on this background thread.
            MainActivity2.this.loadCurrentUser();
            SearchFilters filters = MainActivity2.this.buildSearchFilters();
            // A search without an account restriction is remembered; a restricted one during
            // MyApplication.syncing is replaced by the remembered filters, which are also saved
            // back to preferences.
            if (filters.account == 0L) {
                searchFilters = filters;
            } else if (searchFilters != null && MyApplication.syncing) {
                Log.i("Rou", "USE_PREVIOUS_SEARCH_FILTER");
                filters = searchFilters;
                MainActivity2.this.saveFilters(filters);
            }
            // syncing applies to a single search.
            MyApplication.syncing = false;
            filters.logFilters();
            try {
                // Any failure of the request gives null, so onPostExecute adds nothing.
                cloudResponse = api.searchOffers(filters.batchSize, filters.distanceInMiles, lat, lon,
                        filters.account, filters.keywords, filters.category)
                        .withPhotos(filters.onlyWithPhotos)
                        .withSharedOfferId(filters.sharedOfferId)
                        .withParentChannelId(filters.parentChannelId)
                        .withOnlyMyChannel(filters.onlyMyChannel)
                        .withVersionCode(MyApplication.versionCode)
                        .withClientTag(AppHelper.getClientTag())
                        .withCondition(filters.condition)
                        .execute();
            } catch (Throwable t) {
                Log.e("Rou", t.toString(), t);
            }
            return cloudResponse;
        }

        /**
         * Adds the page of offers from the backend to the list (after the channel's own offer on
         * the first page), updates the list, its label and the header, and ends the progress.
         * Viewing another person also shows their panel and reviews, a retailer channel also
         * loads the retailer's offers, and a chat waiting for its offer opens on it.
         */
        @Override
        protected void onPostExecute(OfferList result) {
            showProgress(false);
            // The channel offer goes before the first page's results.
            if (batch == 0)
                prependParentOffer();
            if (result != null && result.getItems() != null)
                offers.addAll(result.getItems());
            updatePlacesUi();

            if (offers.size() > 0) {
                if (!AppHelper.isNullOrEmpty(prefs.getString("parent_channel_name", ""))) {
                    // A name ending in "'s" is not doubled, e.g. "Bob's" gives "Bob's offerings:".
                    emptyText.setText((prefs.getString("parent_channel_name", "") + "'s offerings:").replace("'s's", "'s"));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.noPlacesNearby);
            }
            updateHeaderView();

            // Viewing another person on the first page shows their panel and loads their reviews.
            if (batch == 0 && prefs.getBoolean("only_another_persons_activity", false)) {
                activity.findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                new ReviewsLoadTask().execute(prefs.getLong("another_persons_account", 0));
            }
            // A retailer channel also loads its outside feed for the same page: start = batch * 25
            // + 1, with the channel's access token as authorization.
            if (prefs.getBoolean("parent_channel_is_retailer", false))
                new OffersLoadTask().execute(buildSearchUrl(prefs.getString("description_filter", ""), batch * 25 + 1),
                        prefs.getString("parent_channel_access_token", ""));
            if (!chatDialogOpen && prefs.getString("message_msg", "").equals("showChatDialog()")) {
                // The pending chat opens on the offer with the stored id, or without an offer when
                // it is not in the list.
                int index = findOfferIndex(prefs.getLong("message_offer_id", 0));
                showChatDialog(index < 0 ? null : offers.get(index));
            }
        }
    }

    private class ReviewsLoadTask extends AsyncTask<Long, Void, ReviewList> {


        @Override
        protected ReviewList doInBackground(Long... params) {
            Long accountId = params[0];

            // Lists the reviews of the given account; any failure gives null.
            ReviewService.Builder builder
                    = RequestHelper.configureRequest(new ReviewService.Builder(new NetHttpTransport(),
                    new GsonFactory(), RequestInitializers.createInitializer()));
            builder.setApplicationName(MyApplication.currentTag);

            ReviewService service = builder.build();

            Log.i("Rou", "Listing reviews for accountId " + accountId);

            ReviewList reviewList = null;
            try {
                reviewList = service.listReviews(accountId).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return reviewList;
        }

        @Override
        protected void onPostExecute(ReviewList result) {
            // Only one reviews header is added; later results are ignored while one exists.
            if (listView.getHeaderViewsCount() > 0) {
                Log.e("Rou", "HeaderView exists.");
                return;
            }

            ViewGroup bottomContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.reviews_container, null);

            bottomContainer.setVisibility(View.VISIBLE);

            List<TransactionRecord> reviews;

            // No result shows "No recent reviews"; otherwise one row per review with date, HTML
            // text and rating.
            if (result == null || result.getItems() == null) {
                ((TextView) bottomContainer.findViewById(R.id.reviewsListLabel)).setText("No recent reviews");
            } else {
                reviews = result.getItems();
                Log.i("Rou", "Received " + reviews.size() + " reviews");
                for (int i = 0; i < reviews.size(); i++) {
                    ViewGroup reviewView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.list_item_review, bottomContainer, false);
                    ((TextView) reviewView.findViewById(R.id.reviewTextView1)).setText(AppHelper.formatTimestamp(reviews.get(i).getDate(), true, false));
                    ((TextView) reviewView.findViewById(R.id.reviewTextView2)).setText(Html.fromHtml(reviews.get(i).getText()));

                    RatingBar ratingBar = (RatingBar) reviewView.findViewById(R.id.ratingBarListItem);
                    AppHelper.showRating(ratingBar, reviews.get(i).getRating());
                    bottomContainer.addView(reviewView);

                    bottomContainer.invalidate();
                }

                ((TextView) bottomContainer.findViewById(R.id.reviewsListLabel)).setText(Html.fromHtml("Most recent reviews:"));
                bottomContainer.invalidate();
                bottomContainer.refreshDrawableState();
            }

            // Stored in the field so resetList can remove it later.
            MainActivity2.this.bottomContainer = bottomContainer;
            try {
                // Adding a header wraps the adapter, which is why code elsewhere falls back from a
                // plain SimpleAdapter cast.
                listView.addHeaderView(MainActivity2.this.bottomContainer);
                updatePlacesUi();
            } catch (Exception e) {
                Log.e("Rou", "error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one outside feed page in the background, appends its offers and refreshes the list;
     * the result says whether anything new was added.
     */
    public class OffersLoadTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            boolean moreResults = false;
            String url = args[0];
            // The optional second argument is the Authorization value.
            String json = args.length > 1 ? args[1] : "";

            if (!AppHelper.isNullOrEmpty(url))
                try {
                    moreResults = fetchAndParse(url, json);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e("Rou", t.toString() + " \n" + t.getStackTrace().toString());
                }

            return moreResults;

        }

        private boolean fetchAndParse(String url, String json) {
            InputStream is = null;

            try {

                // Up to three attempts to open the connection
                int j = 0;
                // Up to three attempts; each failed attempt returns null from openConnection2.
                while (is == null && j < 3) {
                    j++;
                    is = openConnection2(url, json);
                    if (is == null) Log.e("Rou", "stream is null");
                }
                if (is == null)
                    return false;

                Scanner s = new Scanner(is).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";

                Log.i("Rou", "Response: " + response);
                is.close();

                if (offers == null) offers = new ArrayList<>();

                // The parser is chosen by host text in the URL, tested in this order; any other
                // URL goes to parseRakutenOffers.
                if (url.contains("ebay.com"))
                    return parseEbay(response);
                else if (url.contains("ticketmaster.com"))
                    return parseTicketmaster(response);
                else if (url.contains("walmartlabs.com"))
                    return parseWalmartOffers(response);
                else if (url.contains("developer.api.walmart.com"))
                    return parseWalmartOffers(response);
                else if (url.contains("amazon.com"))
                    return parseAmazonOffers(response);
                else if (url.contains("jcpenney.com"))
                    return parseJcpOffers(response);
                else
                    return parseRakutenOffers(response);


            } catch (Exception e) {
                Log.e("Rou", e.toString() + " " + e.getStackTrace());
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Parses the items of the first search result into offers, appends the new ones and
         * returns whether any were added.
         */
        private boolean parseEbay(String response) {
            boolean moreResults = false;
            try {
                JSONObject jRoot = new JSONObject(response);
                // Every field in this feed is an array whose first element holds the value.
                JSONArray jItems = jRoot.getJSONArray("findItemsAdvancedResponse").getJSONObject(0).getJSONArray("searchResult").getJSONObject(0).getJSONArray("item");

                for (int i = 0; i < jItems.length(); i++) {
                    Log.i("Rou", "Adding eBay offer # " + (i + 1));
                    JSONObject jItem = jItems.getJSONObject(i);
                    try {
                        Offer o = new Offer();

                        // Defaults are set first, so the feed fields below override them.
                        setOfferDefaults(o);

                        o.setItemId(Long.parseLong(jItem.getJSONArray("itemId").getString(0)));
                        o.setTitle(jItem.getJSONArray("title").getString(0));

                        o.setUrl(jItem.getJSONArray("viewItemURL").getString(0));
                        o.setImageUrl(jItem.getJSONArray("galleryURL").getString(0));

                        o.setAmount(Float.parseFloat(jItem.getJSONArray("sellingStatus").getJSONObject(0).getJSONArray("currentPrice").getJSONObject(0).getString("__value__")));

                        // The first ten characters of the start time, with dashes removed, become
                        // an eight-digit number.
                        o.setStartDate(Long.parseLong(jItem.getJSONArray("listingInfo").getJSONObject(0).getJSONArray("startTime").getString(0).substring(0, 10).replace("-", "")));

                        // A masked postal code falls back to the location text
                        String city = jItem.getJSONArray("postalCode").getString(0);
                        if (city != null && city.contains("*"))
                            city = jItem.getJSONArray("location").getString(0);
                        o.setCity(city);

                        // A duplicate has the same item id and URL.
                        boolean isNew = true;
                        for (int j = 0; j < offers.size(); j++) {
                            if (offers.get(j).getItemId() != null
                                    && offers.get(j).getItemId().equals(o.getItemId())
                                    && offers.get(j).getUrl().equals(o.getUrl())) {
                                isNew = false;
                                break;
                            }
                        }
                        if (!isNew) continue;
                        offers.add(o);
                        try {
                            Log.i("Rou", "Added eBay offer: " + o.toString());
                            moreResults = true;
                        } catch (Exception e) {
                            moreResults = true;
                            Log.e("Rou", e.toString());
                        }

                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("Rou", e.toString());
                e.printStackTrace();
            }
            return moreResults;
        }

        /**
         * Parses events under _embedded.events; each takes its position from its first venue and
         * its image from its first picture, and is appended without a duplicate check.
         */
        private boolean parseTicketmaster(String response) {
            boolean moreResults = false;
            try {
                JSONObject jRoot = new JSONObject(response);
                JSONArray jItems = jRoot.getJSONObject("_embedded").getJSONArray("events");
                for (int i = 0; i < jItems.length(); i++) {
                    Log.i("Rou", "Adding TicketMaster offer # " + (i + 1));
                    JSONObject jItem = jItems.getJSONObject(i);
                    try {
                        Offer o = new Offer();

                        o.setId(jItem.getString("id"));
                        o.setTitle(jItem.getString("name"));
                        try {
                            o.setCity(jItem.getString("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        o.setUrl(jItem.getString("url"));
                        o.setLatitude((float) jItem.getJSONObject("_embedded").getJSONArray("venues").getJSONObject(0).getJSONObject("location").getDouble("latitude"));
                        o.setLongitude((float) jItem.getJSONObject("_embedded").getJSONArray("venues").getJSONObject(0).getJSONObject("location").getDouble("longitude"));
                        o.setImageUrl(jItem.getJSONArray("images").getJSONObject(0).getString("url"));

                        // The minimum price may come as a string or as a number
                        try {
                            o.setAmount(Float.parseFloat(jItem.getJSONArray("priceRanges").getJSONObject(0).getString("min")));
                        } catch (Exception e) {
                            e.printStackTrace();
                            o.setAmount((float) jItem.getJSONArray("priceRanges").getJSONObject(0).getDouble("min"));
                        }

                        // An event without a price is logged and left out.
                        if (o.getPrice() == null)
                            Log.e("Rou", "amount was null");
                        else {
                            setOfferDefaults(o);

                            // localDate with dashes removed becomes an eight-digit number.
                            o.setStartDate(Long.parseLong(jItem.getJSONObject("dates").getJSONObject("start").getString("localDate").replace("-", "")));

                            // Set after the defaults, so type 417 replaces 400.
                            o.setType(417);

                            offers.add(o);
                            Log.i("Rou", "Added TicketMaster offer: " + o.toString());
                            Log.i("Rou", "offers size: " + offers.size());

                            moreResults = true;
                        }

                    } catch (Exception e) {
                        Log.e("Rou", e.toString());
                    }
                }
            } catch (Exception e) {
                Log.e("Rou", e.toString());
                e.printStackTrace();
            }
            return moreResults;
        }

        @Override
        protected void onPostExecute(Boolean moreResults) {
            showProgress(false);
            // With offers present the list is refreshed; without new results the user is told,
            // otherwise geocodeOffers fills in missing coordinates.
            if (offers.size() > 0) {
                Log.i("Rou", "in eBay: offersListAdapter=" + (adapter != null));
                Log.i("Rou", "in eBay: listData=" + (listData != null));

                updatePlacesUi();

                if (!moreResults) {
                    Toast.makeText(activity, "No more results!", Toast.LENGTH_SHORT).show();
                } else
                    geocodeOffers();


                if (!AppHelper.isNullOrEmpty(prefs.getString("parent_channel_name", ""))) {
                    emptyText.setText((prefs.getString("parent_channel_name", "") + "'s offerings:").replace("'s's", "'s"));
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.noPlacesNearby);
            }
        }

    }

}
