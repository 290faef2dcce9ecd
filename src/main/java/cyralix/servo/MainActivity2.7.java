package cyralix.servo;

import android.app.Dialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.amazon.device.ads.AdListener;
import geo.GeoPoint;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import offerdata.Offer;
import offerdata.OfferList;
import searchapi.SearchApi;
import userapi.UserApi;
import app.model.UserProfile;
import userdata.UserProfileCollection;

/**
 * Most state is held in static fields, so it is shared by every instance of this fragment.
 */
public class MainActivity2 extends Fragment implements AdListener {

    static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    static d.d_2 activity;
    private static Offer parentOffer;
    static List<Offer> offers = new ArrayList<>();
    private static long lastRefreshTime;
    private static long lastLoadTime;
    static int pageNumber;
    private static LocationHelper locationHelper;
    private static String currentUserName;
    static UserProfile currentUser;
    public static UserProfile anotherPersonsAccount;
    private static int batch;
    private static SearchFilters searchFilters;
    private int[] channelButtonIds;
    private int[] layoutIds;
    String filterString;
    private ListView listView;
    private ListAdapter adapter;
    private List<Integer> itemIds;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private int itemCount;
    private ViewGroup bottomContainer;
    private ViewGroup chatContainer;
    private long lastRefresh;
    String imagePath;
    private Dialog dialog;
    boolean isFetching;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean loading;

    /**
     * Holds the parameters for a single offer search.
     */
    private class SearchFilters {
        int batchSize;
        int distanceInMiles;
        long account;
        boolean onlyMyActivity;
        boolean onlyAnotherPersonsActivity;
        long anotherPersonsAccount;
        boolean onlyWithPhotos;
        int category;
        int condition;
        long parentChannelId;
        long sharedOfferId;
        boolean onlyMyChannel;

        String keywords = "";

        String parentChannelName = "";

        /**
         * onlyMyChannel, anotherPersonsAccount and parentChannelName are not included in this log
         * line.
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

    // Loads the followers of an account and shows them in a dialog
    class FollowersTask extends AsyncTask<String, Void, UserProfileCollection> {
        private TextView labelView;
        private ListView followersList;
        private Dialog dialog;
        private List<UserProfile> followers = new ArrayList<>();

        /**
         * Maps each profile to the icon, title and details keys bound to person_item.
         */
        private ListAdapter buildAdapter(List<UserProfile> list) {
            List<Map<String, Object>> data = new ArrayList<>();
            for (UserProfile profile : list) {
                Map<String, Object> map = new HashMap<>();
                // A negative id refers to an uploaded profile image
                map.put("offerIcon",
                        profile.getImageId() != null && profile.getImageId().longValue() > 0L
                        ? (Object) Long.valueOf(profile.getImageId().longValue() * -1L)
                        : profile.getImageUrl() != null && !profile.getImageUrl().isEmpty() ? profile.getImageUrl()
                        : Integer.valueOf(cyralix.offeria.R.drawable.person_small));
                // Only an uploaded image id is registered, using the same negated value placed in
                // the row; URL and drawable icons are not registered.
                if (profile.getImageId() != null && profile.getImageId() > 0L) {
                    MyApplication.requestedImageIds.add(Long.valueOf(profile.getImageId().longValue() * -1L));
                }
                map.put("offerTitle", profile.getName());
                // Averages only when ratings exist, which avoids dividing by zero. A total of 14
                // over 3 ratings gives "Rating: 4.7/5.0 (3 ratings)".
                String rating = new StringBuilder().append("Rating: ")
                        .append(profile.getNumRatings().intValue() > 0
                        ? String.format("%.1f", Float.valueOf(profile.getRatingTotal().floatValue() / profile.getNumRatings().intValue())) + "/5.0 ("
                        + profile.getNumRatings() + " ratings)" : "N/A").append("<br>").toString();
                GeoPoint point = new GeoPoint();
                point.setLatitude(profile.getLatitude());
                point.setLongitude(profile.getLongitude());
                // A distance is formatted only when the device location and the profile latitude
                // are both known; otherwise fixed text is shown.
                String distance = "<font color=\"gray\">" + (MainActivity2.locationHelper.getLocation() != null && profile.getLatitude() != null
                        ? MainActivity2.this.formatDistance(point) : "Distance information unavailable") + "</font><br>";
                String details = rating + distance;
                if (profile.getShowPhone() != null && profile.getShowPhone() && profile.getPhone() != null && !profile.getPhone().isEmpty()) {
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
                    View itemView = super.getView(position, view, group);
                    ((ImageButton) itemView.findViewById(cyralix.offeria.R.id.delete_button)).setVisibility(View.GONE);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        // Remembers the chosen person in the static field, the profile cache and
                        // the preferences; commit writes synchronously.
                        private void selectPerson(UserProfile profile) {
                            MainActivity2.anotherPersonsAccount = profile;
                            MyApplication.profileCache.put(profile.getId(), profile);
                            MainActivity2.prefsEditor.putString("another_persons_name", profile.getName());
                            MainActivity2.prefsEditor.putLong("another_persons_account", profile.getAccountKey().getId());
                            MainActivity2.prefsEditor.commit();
                        }

                        // The filter flags are committed before the reload is started.
                        private void showOtherOffersClicked(View view) {
                            MainActivity.clearSearch();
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
                            MainActivity2.this.reloadOffers();
                        }

                        @Override
                        public void onClick(View clicked) {
                            Log.i("Rou", "position=" + position);
                            // The position captured in getView indexes followers, which is
                            // assigned before buildAdapter runs, so rows and list entries match.
                            selectPerson(FollowersTask.this.followers.get(position));
                            // The view argument is not used, so null is passed.
                            showOtherOffersClicked(null);
                            FollowersTask.this.dialog.dismiss();
                        }
                    });
                    return itemView;
                }
            };
            adapter.setViewBinder(new ProfileViewBinder(cyralix.offeria.R.id.person_Image, cyralix.offeria.R.id.offer_name,
                    cyralix.offeria.R.id.offer_description));
            return adapter;
        }

        @Override
        protected UserProfileCollection doInBackground(String... params) {
            Log.i("Rou", "Followers: " + params[0]);
            // An empty account returns null, which onPostExecute reports as having no followers.
            boolean empty = AppHelper.isNullOrEmpty(params[0]);
            UserProfileCollection result = null;
            if (empty) {
                return null;
            }
            UserApi.Builder builder = RequestHelper.configureRequest(new UserApi.Builder(t6.a_2.a(), new b7.a_2(), null));
            builder.setTag(MyApplication.currentTag);
            UserApi api = builder.build();
            try {
                result = api.getFollowers(params[0]).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(UserProfileCollection result) {
            // Progress shown in onPreExecute is hidden on every path, found or not.
            MainActivity2.this.showProgress(false);
            // The dialog is built only for at least one follower; a null or empty collection falls
            // through to the toast.
            if (result != null && result.getItems() != null && result.getItems().size() >= 1) {
                (dialog = new d.h_2(MainActivity2.activity)).setContentView(cyralix.offeria.R.layout.followers_dialog);
                dialog.setTitle("Followers");
                MainActivity.styleTitle((TextView) dialog.findViewById(cyralix.offeria.R.id.title));
                // A width of -1 is MATCH_PARENT, so the dialog spans the window.
                dialog.getWindow().getAttributes().width = -1;
                labelView = (TextView) dialog.findViewById(cyralix.offeria.R.id.FollowersListLabel);
                followersList = (ListView) dialog.findViewById(cyralix.offeria.R.id.FollowersList);
                followersList = (ListView) dialog.findViewById(cyralix.offeria.R.id.FollowersList);
                Button button = (Button) dialog.findViewById(cyralix.offeria.R.id.cancel);
                labelView.setText(MainActivity2.this.filterString);
                followers = result.getItems();
                Log.i("Rou", "Num received followers " + followers.size());
                for (int i = 0; i < followers.size(); i++) {
                    // Every follower is cached by id before the rows are built.
                    MyApplication.profileCache.put(followers.get(i).getId(), followers.get(i));
                }
                ListAdapter adapter = buildAdapter(followers);
                followersList.setAdapter(adapter);
                dialog.show();
                // Size the list to the total height of its rows
                int widthSpec = View.MeasureSpec.makeMeasureSpec(followersList.getWidth(), 0);
                View view = null;
                int totalHeight = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    // The previous row view is passed back as the convertView, so one view is
                    // reused to measure every row.
                    view = adapter.getView(i, view, followersList);
                    if (i == 0) {
                        // Only the first pass needs layout params; later passes reuse the same
                        // view. Height -2 is WRAP_CONTENT.
                        view.setLayoutParams(new ViewGroup.LayoutParams(widthSpec, -2));
                    }
                    view.measure(widthSpec, 0);
                    totalHeight += view.getMeasuredHeight();
                }
                ViewGroup.LayoutParams layoutParams = followersList.getLayoutParams();
                // Adds one divider between each pair of rows; the item count is at least one here.
                // With 3 rows of 100 px and a 2 px divider, the height is 300 + 2 * 2 = 304.
                layoutParams.height = totalHeight + followersList.getDividerHeight() * (adapter.getCount() - 1);
                followersList.setLayoutParams(layoutParams);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FollowersTask.this.dialog.dismiss();
                    }
                });
                // Skips the "No followers!" toast after a dialog was shown.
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

    class OffersLoadTask2 extends AsyncTask<String, Void, OfferList> {

        private OffersLoadTask2() {}

        /**
         * Puts the parent offer at index 0 of the shared static offers list only when a parent
         * channel id is stored, that channel is not marked as a retailer, and a parent offer is
         * held. Returns whether the offer was inserted.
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
         * inserted as given.
         */
        private String buildSearchUrl(String query, int start) {
            Log.i("Rou", "page number: " + pageNumber + ", start number: " + start);
            return "https://developer.api.walmart.com/api-proxy/service/affil/product/v2/search?publisherId=YOUR_PUBLISHER_ID&numItems=25&query="
                    + query + "&sort=bestseller&responseGroup=full&start=" + start;
        }

        @Override
        protected OfferList doInBackground(String... params) {
            Location location = locationHelper.getLocation();
            // A stored zipcode takes precedence over the device location.
            boolean noZipcode = AppHelper.isNullOrEmpty(prefs.getString("default_zipcode", ""));
            // These coordinates are used when neither geocoding nor the device location supplies a
            // position.
            double lat = 47.67399;
            double lon = -122.12151;
            if (!noZipcode) {
                // Given a zipcode, retrieve latitude and longitude for that location
                Geocoder coder = new Geocoder(activity);
                String source = prefs.getString("default_zipcode", "90210");
                try {
                    // Asks for at most one match. No match or any exception keeps the default
                    // coordinates, and the device location is not consulted.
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
            SearchApi.Builder builder = RequestHelper.configureRequest(new SearchApi.Builder(t6.a_2.a(), new b7.a_2(), RequestInitializers.createInitializer()));
            builder.setTag(MyApplication.currentTag);
            OfferList cloudResponse = null;
            SearchApi api;
            try {
                // If the client cannot be built, null is returned before any filters are built or
                // saved.
                api = builder.setCached(true).build();
            } catch (Throwable t) {
                Log.e("Rou", t.getMessage(), t);
                t.printStackTrace();
                return null;
            }
            MainActivity2.this.loadCurrentUser();
            SearchFilters filters = MainActivity2.this.buildSearchFilters();
            // An account of 0 makes the fresh filters the remembered static set. For any other
            // account, a sync in progress with a remembered set reuses that set and saves it back,
            // replacing the filters just built.
            if (filters.account == 0L) {
                searchFilters = filters;
            } else if (searchFilters != null && MyApplication.syncing) {
                Log.i("Rou", "USE_PREVIOUS_SEARCH_FILTER");
                filters = searchFilters;
                MainActivity2.this.saveFilters(filters);
            }
            // Cleared on every run, so a remembered set is reused at most once per time the
            // syncing flag is raised.
            MyApplication.syncing = false;
            filters.logFilters();
            try {
                // Any failure is logged and leaves the response null, so callers get null for both
                // build and search failures.
                cloudResponse = (OfferList) api.searchOffers(filters.batchSize, filters.distanceInMiles, lat, lon,
                        filters.account, filters.keywords, filters.category)
                        .withPhotos(filters.onlyWithPhotos)
                        .withSharedOfferId(filters.sharedOfferId)
                        .withParentChannelId(filters.parentChannelId)
                        .withOnlyMyChannel(filters.onlyMyChannel)
                        .withUnreadCount(MyApplication.unreadCount)
                        .withClientTag(AppHelper.getClientTag())
                        .withCondition(filters.condition)
                        .execute();
            } catch (Throwable t) {
                Log.e("Rou", t.toString(), t);
            }
            return cloudResponse;
        }
    }
}
