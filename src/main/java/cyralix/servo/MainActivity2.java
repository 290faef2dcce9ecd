package cyralix.servo;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.UserProfile;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import api.FollowersApi;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.google.android.gms.maps.model.LatLng;
import compat.Permissions;
import cyralix.offeria.R;
import geo.GeoPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import json.JsonArray;
import json.JsonObject;
import json.JsonParser;
import jsonfactory.DefaultJsonFactory;
import offers.Offer;
import transport.TransportFactory;
import ui.HostActivity;
import ui.MessageDialog;

import org.json.JSONException;

/**
 * Fragment listing offers, with people lookup and chat threads. Nearly all state is static, so it
 * is shared by every instance of this fragment and outlives any one of them.
 */
public class MainActivity2 extends Fragment implements AdListener{
    static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    //--------------------------------------------------------------------------------------------
    static HostActivity activity;
    private static View rootView;
    static EditText emailEditText;
    private static Offer parentOffer;
    /**
     * Row clicks index into this list, directly or through itemIds, so it must hold the offers
     * that back the list on screen.
     */
    static List<Offer> offers = new ArrayList<>();
    private static long lastRefreshTime = 0;
    private static long lastLoadB = 0;
    static int batch = 0;
    private static LocationProvider locationHelper = LocationProvider.getInstance();
    private static String currentUserName = "";
    private static String memberName = "";
    private static Long accountNumberValue = 0L;
    private static Long myAccountId = 0L;

    static UserProfile currentAccount = null;
    public static UserProfile anotherPersonsAccount = null;
    public static boolean chatDialogOpen = false;
    public static MessagesFragment messagesFragment = null;
    private static boolean flagX = false;
    private static boolean excludeRetailers = false;
    private static int countZ = 0;
    static String lastLookupEmail = "";

    private static SearchFilters searchFilters = null;
    /**
     * Holds one snapshot of the search preferences, built by buildSearchFilters.
     */
    private class SearchFilters {
        int distanceInMiles, batchSize, category, condition;
        long account, anotherPersonsAccount, parentChannelId, sharedOfferId;
        boolean onlyMyChannel, onlyMyActivity, onlyAnotherPersonsActivity, onlyWithPhotos;
        String keywords = "";
        String parentChannelName = "";

        void logFilters(){
            Log.i("Rou", "SEARCH FILTERS: distanceInMiles="+distanceInMiles+" | Batch="+batchSize+" | keywords="+keywords+" | category="+category+" | condition="+condition+" | acct="+account+" | onlyMyActivity="+onlyMyActivity+" | onlyAnotherPersonsActivity="+onlyAnotherPersonsActivity+" | onlyWithPhotos="+onlyWithPhotos+" | mParentChannelId="+parentChannelId+" | SHARED_OFFER_ID="+sharedOfferId);
        }
    }

    //--------------------------------------------------------------------------------------------

    private int[] layoutIds;
    private int[] channelButtonIds;
    String pendingQuery;
    private ListView listView;
    private ListAdapter adapter;
    private List<Map<String, Object>> listData;
    private List<Integer> itemIds;

    private int countS;
    private AdLayout bannerAd, adLayout;

    private TextView emptyText;
    private ViewGroup chatContainer, bottomContainer;
    private SwipeRefreshLayout swipeRefresh;

    private long lastRefresh = 0;

    String imagePath = "";

    private Dialog dialog = null;

    boolean isActive = false;

    // Opens the tapped offer, or its channel when the offer is a channel (status 500)
    private AdapterView.OnItemClickListener offersListClickListener = new AdapterView.OnItemClickListener() {
        private void openOfferDetails() {
            Intent intent = new Intent(activity, OfferDetailsActivity.class);
            intent.putExtra("hard_start", true);
            MainActivity2.this.startActivity(intent);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (offers == null || id < 0) {
                Log.w("Rou", "offersListClickListener offers=null " + id);
                return;
            }
            int index = (int) id;
            // itemIds maps a list row to its offer index. The row index itself is used when
            // itemIds is null, shorter than the row, or points past the end of offers.
            int offerIndex = itemIds != null && index < itemIds.size() && itemIds.get(index) < offers.size()
                    ? itemIds.get(index) : index;
            final Offer offer = offers.get(offerIndex);
            // An offer without coordinates is placed by its zip code. The Geocoder runs first;
            // only if it throws does getLocationFromAddress get a try. If neither gives a
            // position, fixed coordinates are used and the user is told.
            if (offer.getLatitude() == null) {
                Geocoder geocoder = new Geocoder(activity);
                List<Address> addresses = null;
                try {
                    addresses = geocoder.getFromLocationName(offer.getZipCode(), 1);
                    // The description is cleared whenever a lookup call returns without throwing,
                    // even when it found no address.
                    offer.setDescription("");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Rou", "eBay offer zip code not found");
                    try {
                        LatLng latLng = getLocationFromAddress(offer.getZipCode());
                        offer.setLatitude((float) latLng.latitude);
                        offer.setLongitude((float) latLng.longitude);
                        offer.setDescription("");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // getFromLocationName may return an empty list; only the first match is used.
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    offer.setLatitude((float) address.getLatitude());
                    offer.setLongitude((float) address.getLongitude());
                }
                if (offer.getLatitude() == null) {
                    offer.setLatitude((float) 47.67399);
                    offer.setLongitude((float) -122.12151);
                    Toast.makeText(activity, "Location could not be determined.  A default location has been used.", Toast.LENGTH_LONG).show();
                }
            }
            // Handed to the details screen through static fields. They are set before any branch
            // below opens that screen or changes the channel.
            offer.setEditMode(Boolean.FALSE);
            OfferDetailsActivity.currentOffer = offer;
            OfferDetailsActivity.callerFragment = MainActivity2.this;
            // Someone else's channel, meaning neither the account number nor the account id
            // matches. Inside a channel this opens the details; otherwise it drills into the
            // channel.
            if (offer.getStatus().equals(500) && !accountNumberValue.equals(offer.getAccountNumber())
                    && !myAccountId.equals(offer.getAccount().getId())) {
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

    private boolean isLoading = false;

    public MainActivity2(){
        Logger.getLogger(MainActivity2.class.getName());
    }

    //-----------------------------------------------------------------------------------------------------

    private void showFindPeopleDialog() {
        // Looking up people needs a signed-in user.
        if(isNotSignedIn())
        {
            showSignInDialog("");
            return;
        }
        final Dialog dialog = new MessageDialog(activity);

        dialog.setContentView(R.layout.find_people_dialog);
        dialog.setTitle("Find People");

        TextView title = (TextView) dialog.findViewById(R.id.title);
        MainActivity.centerTextView(title);
        // Reset per dialog, so an address tried in an earlier dialog can be looked up again.
        lastLookupEmail = "";

        final Button signInButton = (Button) dialog.findViewById(R.id.signInButton);
        final Button cancel = (Button) dialog.findViewById(R.id.cancel);
        final Button searchContactsButton = (Button) dialog.findViewById(R.id.searchContacts);

        LinearLayout emailAndPinLayout = (LinearLayout) dialog.findViewById(R.id.emailAndPinLayout);
        emailAndPinLayout.setVisibility(View.VISIBLE);
        TextView textView1 = (TextView) dialog.findViewById(R.id.textView1);
        textView1.setText("Please enter below the email of the user that you'd like to look up.");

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

                // Trimmed and lower-cased, so the repeat check and the lookup ignore case and
                // surrounding spaces.
                final String email = emailEditText.getText().toString().trim().toLowerCase();
                // The request runs off the UI thread. Any exception yields null, which
                // onPostExecute reports as "No records found!".
                AsyncTask<String, Void, UserProfile> task = new AsyncTask<String, Void, UserProfile>() {
                    @Override
                    protected UserProfile doInBackground(String... params) {
                        String str = params[0];

                        FollowersApi.Builder builder = new FollowersApi.Builder(
                                TransportFactory.create(), new DefaultJsonFactory(),
                                RequestInitializerFactory.create());
                        builder=RequestHelper.configureRequest(builder);
                        builder.setUserAgent(MyApplication.currentTag);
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
                            // Stored under the user's name first, since
                            // selectAnotherPersonsAccount is given only the name.
                            MyApplication.pendingRequests.put(_user.getName(), _user);
                            MainActivity2.this.selectAnotherPersonsAccount(_user.getName());
                            dialog.dismiss();
                        }
                        else {
                            Toast.makeText(activity, "No records found!", Toast.LENGTH_LONG).show();
                        }
                    }
                };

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
                // The permission result is not awaited here; the user has to tap again once it is
                // granted. Request codes 222 and 110 must match the code that handles permission
                // and activity results.
                if (Permissions.check(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 222);
                    Toast.makeText(activity, "Please grant contacts permission and try again.", Toast.LENGTH_LONG).show();
                }
                else{
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
                    // startActivityForResult throws when no app can handle the pick intent.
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
     * Clears the list before retrieving, so new results are not appended to old ones.
     */
    private void refreshOffers(){
        resetList();
        onRetrievePlaces(null);
    }

    private String describeOffer(GeoPoint geo) {
        return OfferDetailsActivity.formatLocation(geo, locationHelper.getLocation());
    }

    /**
     * Java string concatenation turns a null image URL into "EBAYPICTUREnull".
     */
    private String getPictureKey(Offer offer) {
        return "EBAYPICTURE" + offer.getImageUrl();
    }

    private SearchFilters buildSearchFilters(){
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

        // Category 209 caps the radius at 200 miles; a stored 500 becomes 200.
        if(categoryFilter == 209 && distanceInMiles > 200)
            distanceInMiles = 200;

        // Account filter encoding: 0 means no filter, and a positive value means our account
        // number. -1 means only-my-activity with no user name. A negated id means another person,
        // so 1234 becomes -1234. Later rules override earlier ones: another person beats mine, and
        // flagS with a positive account number beats both.
        Long accountNumber = 0L;
        if(onlyMyActivity){
            if (!AppHelper.isNullOrEmpty(currentUserName))
                accountNumber = accountNumberValue;
            else
                accountNumber = -1L;

            // A mismatch is only logged; the in-memory account number is still used.
            if(!accountNumberValue.equals(prefs.getLong("account_number", 0)))
            {
                Log.e("Rou", "!!! ACCOUNT ERROR !!! "+ accountNumberValue +" != "+ prefs.getLong("account_number", 0));
            }

        }
        if(onlyAnotherPersonsActivity){
            accountNumber = anotherPersonsAccount * -1;
        }

        if(MyApplication.flagS && accountNumberValue > 0)
            accountNumber = accountNumberValue;

        // Side effect: the current account takes the keyword and subscription settings even though
        // this only builds filters.
        if(currentAccount != null) {
            currentAccount.setSearchKeyword(keywords);
            currentAccount.setSubscribedToKeyword(subscribedToTopic);
        }

        // Keywords are never empty in the filters; an empty value becomes three spaces.
        if(AppHelper.isNullOrEmpty(keywords))
            keywords = "   ";

        // onlyMyActivity, onlyAnotherPersonsActivity and anotherPersonsAccount are left at their
        // defaults; their effect is carried only through account. logFilters therefore prints
        // false for them.
        SearchFilters searchFilters = new SearchFilters();
        searchFilters.batchSize = (batch);
        searchFilters.distanceInMiles = distanceInMiles;
        searchFilters.account = (accountNumber);
        searchFilters.keywords = (keywords);
        searchFilters.category = (categoryFilter);
        searchFilters.onlyWithPhotos = (onlyWithPhotos);
        searchFilters.sharedOfferId = (MyApplication.lastTimestamp);
        searchFilters.parentChannelId = (parentChannelId);
        searchFilters.parentChannelName = (parentChannelName);
        searchFilters.onlyMyChannel = (MyApplication.flagS);
        searchFilters.condition = (conditionFilter);

        return searchFilters;
    }

    private void loadChats() {
        if(isNotSignedIn())
        {
            showSignInDialog("");
            return;
        }

        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elelChat)).setVisibility(View.VISIBLE);
        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
        ((LinearLayout) MainActivity2.activity.findViewById(R.id.elelButtons)).setVisibility(View.GONE);

        // Set before the chat list is built.
        MyApplication.flagQ = true;

        // Leaving another person's activity view, so that filter is switched off in stored
        // preferences.
        prefsEditor.putBoolean("only_another_persons_activity", false);
        prefsEditor.commit();

        // Cleared first so repeated calls do not duplicate threads.
        chatContainer.removeAllViews();

        Uri uri = DataProvider.getContentUri();
        String sortField = "last_timestamp";
        String[] projection = { "*" };
        String whereClause = "";
        String[] whereValues = {};
        String sortOrder = sortField + " ASC";
        // All stored chat rows, oldest last_timestamp first.
        Cursor c = activity.getApplicationContext().getContentResolver().query(uri, projection, whereClause, whereValues, sortOrder);
        if( c != null )
        {
            Log.i("Rou", "profile table has "+c.getCount()+" records.");
            if ( c.moveToFirst() ) {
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
                    is_unread = c.getShort(c.getColumnIndex("is_unread"));

                    Log.i("Rou", "Chat "+id+": "+name+", "+email+", "+my_email+", "+offer_id+" ----- "+reg_id);
                    // Only chats of the signed-in user with someone else
                    if(currentUserName.equals(email) ||
                            !currentUserName.equals(my_email))
                        continue;

                    // Stripe parity counts only rows that pass the filter above, so shown threads
                    // alternate 1, 0, 1, and so on.
                    addChatThreadView(name, email, reg_id,
                            offer_id, last_timestamp, count, ((++i)%2), is_unread);
                } while( c.moveToNext() );
            }
            c.close();
        }

        // The empty message shows exactly when no thread was added.
        if (chatContainer.getChildCount() > 0) {
            activity.findViewById(R.id.empty).setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Signed out when the account number is null or 0, or the member name is empty.
     */
    final boolean isNotSignedIn() {
        return (accountNumberValue == null || accountNumberValue.equals(0L)
                || AppHelper.isNullOrEmpty(memberName));
    }

    /**
     * Returns the first offer whose account id equals target, or -1. Offers whose account lookup
     * throws are skipped.
     */
    private int findOfferIndex(Long target){
        for(int i = 0; i < offers.size(); i++){
            try {
                if(offers.get(i).getAccount().getId().equals(target))
                    return i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    /**
     * Enters a channel: its id, title, retailer flag and access token go to preferences. The
     * only-mine and another-person filters are cleared so the channel listing is not narrowed by
     * account. The list then reloads.
     */
    private void setParentChannel(Offer offer){
        prefsEditor.putLong("parent_channel_id", offer.getAccount().getId());
        prefsEditor.putString("parent_channel_name", offer.getTitle());
        prefsEditor.putBoolean("parent_channel_is_retailer", offer.isRetailer());
        prefsEditor.putString("parent_channel_access_token", offer.getAccessToken());
        prefsEditor.putBoolean("only_my_activity", false);
        prefsEditor.putBoolean("only_another_persons_activity", false);
        prefsEditor.commit();
        parentOffer = offer;
        refreshOffers();
    }

    /**
     * Marks an imported offer as new: status 450, no parent (-1), zero views, owned by the current
     * user.
     */
    private void setOfferDefaults(Offer offer) {
        offer.setTimestamp(AppHelper.currentTimestamp());
        offer.setViews(0L);
        offer.setStatus(450);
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
        boolean success = false;
        try {
            JsonObject responseObject = JsonParser.parse(ebayResponse);
            Log.i("Rou", "JSON response: "+responseObject);

            JsonArray items;
            try {
                // Only a JSONException triggers the fallback, which wraps a top-level "Items"
                // object as a one-element array.
                items = responseObject.getObject("ItemSearchResponse").getObject("Items").getArray("Item");
            } catch (JSONException ex) {
                ex.printStackTrace();
                items = new JsonArray(Arrays.asList(new JsonObject[]{responseObject.getObject("Items")}));
            }

            for (int i = 0; i < items.size(); i++) {
                Log.i("Rou", "Adding Amazon offer # "+(i+1));
                JsonObject item = items.get(i);
                logLongMessage(item.toString());

                // A failure inside one item skips only that item. Title, detail URL and image are
                // required; ASIN and description are optional.
                try {
                    Offer offer = new Offer();
                    try {
                        offer.setAsin(item.getString("ASIN"));
                    }
                    catch (JSONException ex) {ex.printStackTrace();}
                    offer.setTitle(item.getObject("ItemAttributes").getString("Title"));
                    try {
                        offer.setDescription(item.getObject("EditorialReviews").getObject("EditorialReview").getString("Content"));
                    }
                    catch (JSONException ex) {ex.printStackTrace(); Log.i("Rou", ex.toString());}
                    offer.setUrl(item.getString("DetailPageURL"));

                    try {
                        // Items are placed at the device's last known location; if that fails they
                        // are left without coordinates.
                        offer.setLatitude((float) locationHelper.getLastLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLastLocation().getLongitude());
                    }catch(Exception ex){ex.printStackTrace();}

                    offer.setImageUrl(item.getObject("LargeImage").getString("URL"));
                    // Items with an empty image URL are dropped.
                    if(AppHelper.isNullOrEmpty(offer.getImageUrl())){
                        Log.e("Rou", "image was null");
                        continue;
                    }
                    try{
                        // "$12.99" parses to 12.99. If the text does not parse, the same field is
                        // read as a number. A value that fits neither way drops the item.
                        offer.setAmount(Float.parseFloat(item.getObject("OfferSummary").getObject("LowestNewPrice").getString("FormattedPrice").replace("$", "")));
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                        offer.setAmount((float) item.getObject("OfferSummary").getObject("LowestNewPrice").getDouble("FormattedPrice"));
                    }
                    if(offer.getAmount() == null){
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    // Every image set's large URL is appended with a trailing space, so two sets
                    // give "u1 u2 ".
                    JsonArray images = item.getObject("ImageSets").getArray("ImageSet");
                    String imagesStr = "";
                    for (int j = 0; j < images.size(); j++) {
                        imagesStr += (images.get(j).getObject("LargeImage").getString("URL")) + " ";
                    }
                    offer.setImageUrls(imagesStr);

                    setOfferDefaults(offer);

                    // Duplicates match on title and image URL against all listed offers, including
                    // ones added earlier in this loop.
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

}
