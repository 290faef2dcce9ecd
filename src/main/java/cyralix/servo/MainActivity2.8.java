package cyralix.servo;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import cyralix.offeria.R;
import host.HostActivity;
import app.model.UserProfile;
import offerapi.Offer;
import offerapi.OfferList;
import reviewapi.ReviewService;
import reviewdata.ReviewList;
import reviewdata.TransactionRecord;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;

// Background tasks that fetch and parse offers and load seller reviews, and the holder
// of the search filters. Members used here but declared elsewhere in the class:
//   private void setOfferDefaults(Offer offer)
//   private boolean parseAmazonOffers(String body)
//   private boolean parseJcpOffers(String body)
//   private boolean parseRakutenOffers(String body)
//   private boolean parseWalmartOffers(String body)
//   private void setLoading(boolean loading)
//   private void updateHeaderView()
//   public void geocodeOffers()
//   public void updatePlacesUi()
//   public InputStream openConnection2(String url, String query) throws IOException
public class MainActivity2 extends Fragment implements AdListener {
    static SharedPreferences prefs;
    static HostActivity activity;
    static EditText emailEditText;
    static List<Offer> offers = new ArrayList<>();
    private static long lastRefreshTime;
    static int batch;
    static UserProfile userProfile;
    public static MessagesFragment messagesFragment;
    private static SearchFilters searchFilters;
    private ListView listView;
    private ListAdapter adapter;
    private List<Map<String, Object>> listData;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdLayout adLayout;
    private ViewGroup bottomContainer;
    private long lastUpdateTime;
    private boolean loading;


    class OffersLoadTask2 extends AsyncTask<String, Void, OfferList> {

        @Override
        protected void onPreExecute() {
            Log.i("Rou", "The mechanical refresh offers begins here.");
            // The refresh time is recorded before any of the early returns below.
            lastRefreshTime = AppHelper.nowMillis();

            emptyText.setVisibility(View.GONE);
            // Category 500 always shows the banner view. The mall title is written only when no
            // parent channel is set.
            if (prefs.getInt("category_filter", 0) == 500) {
                emptyText.setVisibility(View.VISIBLE);
                if (prefs.getLong("parent_channel_id", 0) == 0) {
                    emptyText.setText("M A L L  ( S T O R E S )");
                    emptyText.setGravity(Gravity.CENTER);
                }
            }

            // Without the CheckIn view, the buttons, the loading state and the header are left
            // untouched.
            if (activity.findViewById(R.id.CheckIn) == null) return;

            ((ImageButton) activity.findViewById(R.id.CheckIn)).setEnabled(false);
            ((Button) activity.findViewById(R.id.MyAccount)).setEnabled(false);


            setLoading(true);

            if (prefs.getString("message_msg", "").equals("showChatDialog()")) {
                ((LinearLayout) activity.findViewById(R.id.elelChat)).setVisibility(View.VISIBLE);
                ((LinearLayout) activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
                ((LinearLayout) activity.findViewById(R.id.elelButtons)).setVisibility(View.GONE);
            }

            // Batch 0 hides the creator layout. Later batches leave it as it is.
            if (batch == 0)
                activity.findViewById(R.id.creatorLinearLayout).setVisibility(View.GONE);


            updateHeaderView();

        }
    }

    /**
     * Holds the current search filter values. logFilters writes most of them on one log line.
     */
    private class SearchFilters {
        long account;
        int category;
        int condition;
        int distanceInMiles;
        String keywords = "";
        long parentChannelId;
        String parentChannelName = "";

        boolean onlyMyActivity;
        boolean onlyMyChannel;
        boolean onlyWithPhotos;
        long sharedOfferId;
        int batchSize;
        boolean onlyAnotherPersonsActivity;
        long anotherPersonsAccount;

        void logFilters() {

            Log.i("Rou", "SEARCH FILTERS: " +
                    "distanceInMiles=" + distanceInMiles +
                    " | Batch=" + batchSize +
                    " | keywords=" + keywords +
                    " | category=" + category +
                    " | condition=" + condition +
                    " | acct=" + account +
                    " | onlyMyActivity=" + onlyMyActivity +
                    " | onlyAnotherPersonsActivity=" + onlyAnotherPersonsActivity +
                    " | onlyWithPhotos=" + onlyWithPhotos +
                    " | mParentChannelId=" + parentChannelId +
                    " | SHARED_OFFER_ID=" + sharedOfferId

            );
        }

    }

    private class ReviewsLoadTask extends AsyncTask<Long, Void, ReviewList> {


        @Override
        protected ReviewList doInBackground(Long... params) {
            Long accountId = params[0];

            ReviewService.ReviewServiceBuilder builder
                    = RequestHelper.configureRequest(new ReviewService.ReviewServiceBuilder(t6.a_2.a(),
                    new b7.a_2(), RequestInitializers.createInitializer()));
            builder.r(MyApplication.currentTag);

            ReviewService service = builder.build();

            Log.i("Rou", "Listing reviews for accountId " + accountId);

            ReviewList reviewList = null;
            // Any failure is logged and yields null, which onPostExecute handles.
            try {
                reviewList = service.listReviews(accountId).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return reviewList;
        }

        @Override
        protected void onPostExecute(ReviewList result) {
            // The reviews header is added at most once. Later results are dropped if the list
            // already has a header.
            if (listView.getHeaderViewsCount() > 0) {
                Log.e("Rou", "HeaderView exists.");
                return;
            }

            ViewGroup bottomContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.reviews_container, null);

            bottomContainer.setVisibility(View.VISIBLE);

            List<TransactionRecord> reviews;

            // A failed request leaves result null, as does an empty response. Both show the "No
            // recent reviews" label instead of items.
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

            // The field is set before addHeaderView, so it holds this container even if adding it
            // throws.
            MainActivity2.this.bottomContainer = bottomContainer;
            try {
                listView.addHeaderView(MainActivity2.this.bottomContainer);
                updatePlacesUi();
            } catch (Exception e) {
                Log.e("Rou", "error: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public class OffersLoadTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Boolean doInBackground(String... args) {

            boolean moreResults = false;
            String url = args[0];
            // args[0] is the request URL and the optional args[1] is the query passed to
            // openConnection2. It is "" when absent.
            String json = args.length > 1 ? args[1] : "";

            // An empty URL skips the network entirely and the task reports no more results. Any
            // Throwable from fetching or parsing also ends in false.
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
                // Only a null stream is retried, up to three attempts in all. An IOException from
                // openConnection2 skips the rest of the loop and lands in the outer catch, which
                // returns false.
                while (is == null && j < 3) {
                    j++;
                    is = openConnection2(url, json);
                    if (is == null) Log.e("Rou", "stream is null");
                }
                if (is == null)
                    return false;

                // The "\\A" delimiter makes the whole stream a single token. An empty stream has
                // no token, so the response becomes "".
                Scanner s = new Scanner(is).useDelimiter("\\A");
                String response = s.hasNext() ? s.next() : "";

                Log.i("Rou", "Response: " + response);
                is.close();

                // offers is static and keeps growing across loads. Every parser appends to it
                // rather than replacing it.
                if (offers == null) offers = new ArrayList<>();

                // The first matching host wins, so order matters. Both Walmart hosts share one
                // parser, and any URL that matches none of them goes to the Rakuten parser.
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

        private boolean parseEbay(String response) {
            boolean moreResults = false;
            try {
                xd.b_2 jRoot = new xd.b_2(response);
                xd.a_2 jItems = jRoot.f("findItemsAdvancedResponse").e(0).f("searchResult").e(0).f("item");

                for (int i = 0; i < jItems.j(); i++) {
                    Log.i("Rou", "Adding eBay offer # " + (i + 1));
                    xd.b_2 jItem = jItems.e(i);
                    // Each item is parsed in its own try. A missing key or bad number skips only
                    // that item, and the loop goes on.
                    try {
                        Offer o = new Offer();

                        // Defaults are applied before the item fields, so any value it sets for
                        // the fields below is replaced by the parsed one.
                        setOfferDefaults(o);

                        o.setItemId(Long.parseLong(jItem.f("itemId").g(0)));
                        o.setTitle(jItem.f("title").g(0));

                        o.setOfferUrl(jItem.f("viewItemURL").g(0));
                        o.setImageUrl(jItem.f("galleryURL").g(0));

                        o.setAmount(Float.parseFloat(jItem.f("sellingStatus").e(0).f("currentPrice").e(0).i("__value__")));

                        // This keeps the date part of startTime and drops the dashes, e.g.
                        // "YYYY-MM-DDThh:mm..." becomes the long YYYYMMDD.
                        o.setStartDate(Long.parseLong(jItem.f("listingInfo").e(0).f("startTime").g(0).substring(0, 10).replace("-", "")));

                        // A masked postal code falls back to the location text
                        String city = jItem.f("postalCode").g(0);
                        if (city != null && city.contains("*"))
                            city = jItem.f("location").g(0);
                        o.setCity(city);

                        boolean isNew = true;
                        // An offer counts as a duplicate only when both itemId and offerUrl match
                        // an offer already in the list. Duplicates do not set moreResults, so a
                        // page made only of repeats returns false.
                        for (int j = 0; j < offers.size(); j++) {
                            if (offers.get(j).getItemId() != null
                                    && offers.get(j).getItemId().equals(o.getItemId())
                                    && offers.get(j).getOfferUrl().equals(o.getOfferUrl())) {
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

        private boolean parseTicketmaster(String response) {
            boolean moreResults = false;
            try {
                xd.b_2 jRoot = new xd.b_2(response);
                xd.a_2 jItems = jRoot.g("_embedded").f("events");
                for (int i = 0; i < jItems.j(); i++) {
                    Log.i("Rou", "Adding TicketMaster offer # " + (i + 1));
                    xd.b_2 jItem = jItems.e(i);
                    try {
                        Offer o = new Offer();

                        o.setExternalId(jItem.i("id"));
                        o.setTitle(jItem.i("name"));
                        try {
                            o.setCity(jItem.i("info"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        o.setOfferUrl(jItem.i("url"));
                        o.setLatitude((float) jItem.g("_embedded").f("venues").e(0).g("location").d("latitude"));
                        o.setLongitude((float) jItem.g("_embedded").f("venues").e(0).g("location").d("longitude"));
                        o.setImageUrl(jItem.f("images").e(0).i("url"));

                        // The minimum price may come as a string or as a number
                        try {
                            o.setAmount(Float.parseFloat(jItem.f("priceRanges").e(0).i("min")));
                        } catch (Exception e) {
                            e.printStackTrace();
                            o.setAmount((float) jItem.f("priceRanges").e(0).d("min"));
                        }

                        // An offer without an amount is not added and does not count toward
                        // moreResults.
                        if (o.getAmount() == null)
                            Log.e("Rou", "amount was null");
                        else {
                            setOfferDefaults(o);

                            // The start date is read the same way as the eBay one: "YYYY-MM-DD"
                            // becomes the long YYYYMMDD.
                            o.setStartDate(Long.parseLong(jItem.g("dates").g("start").i("localDate").replace("-", "")));

                            o.setCategory(417);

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
            setLoading(false);
            // The size check covers every offer collected so far, not only this load. So earlier
            // results stay shown even when this batch added nothing.
            if (offers.size() > 0) {
                Log.i("Rou", "in eBay: offersListAdapter=" + (adapter != null));
                Log.i("Rou", "in eBay: listData=" + (listData != null));

                updatePlacesUi();

                // False means no new offer was added this time, so only true leads to geocoding.
                if (!moreResults) {
                    Toast.makeText(activity, "No more results!", Toast.LENGTH_SHORT).show();
                } else
                    geocodeOffers();


                if (!AppHelper.isNullOrEmpty(prefs.getString("parent_channel_name", ""))) {
                    // The replace fixes names that already end in 's, e.g. "Store's" gives
                    // "Store's's offerings:" and then becomes "Store's offerings:".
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
