package cyralix.servo;

import app.model.UserProfile;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.amazon.device.ads.AdListener;
import cyralix.offeria.R;
import geo.GeoPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import json.JsonArray;
import json.JsonObject;
import json.JsonParser;
import offer.Offer;
import ui.HostActivity;
import ui.MessageDialog;

import org.json.JSONException;

/**
 * Fragment that turns offer feeds from three sources into entries of the shared static offers
 * list, and keeps the user's stored location and search filters up to date. Most fields are
 * static, so every instance shares them.
 */
public class MainActivity2 extends Fragment implements AdListener {

    static int batch;

    private static LocationProvider locationHelper;
    private static Long accountNumberValue;
    private static String memberName;
    private static String currentUserName;

    private TextView emptyText;
    private ListView listView;
    private long lastRefresh;
    /**
     * Shared by all instances. The parsers only append to it, after a duplicate check, and never
     * clear it.
     */
    static List<Offer> offers = new ArrayList<Offer>();
    private static SharedPreferences.Editor prefsEditor;
    private AdapterView.OnItemClickListener itemClickListener;
    static SharedPreferences prefs;

    private static long lastRefreshTime;
    boolean flagC;

    static UserProfile profile;
    private List<Map<String, Object>> listData;
    static HostActivity activity;

    public static UserProfile anotherPersonsAccount;

    private class SearchFilters {
        int distanceInMiles;
        String keywords = "";
        int batchSize;
        boolean onlyMyActivity;
        boolean onlyAnotherPersonsActivity;
        int category;
        int condition;
        boolean onlyWithPhotos;
        long account;
        long anotherPersonsAccount;
        long parentChannelId;
        String parentChannelName = "";
        long sharedOfferId;
        boolean onlyMyChannel;

        void logFilters() {
            Log.i("Rou", "SEARCH FILTERS: distanceInMiles=" + distanceInMiles + " | Batch=" + batchSize + " | keywords=" + keywords + " | category=" + category + " | condition=" + condition
                    + " | acct=" + account + " | onlyMyActivity=" + onlyMyActivity + " | onlyAnotherPersonsActivity=" + onlyAnotherPersonsActivity + " | onlyWithPhotos=" + onlyWithPhotos
                    + " | mParentChannelId=" + parentChannelId + " | SHARED_OFFER_ID=" + sharedOfferId);
        }
    }

    /**
     * Returns true only if at least one offer was appended. If the input cannot be parsed or has
     * no "products" array, it returns false and adds nothing.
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
            // An exception here stops the loop, but offers already appended stay in the list.
            for (int i = 0; i < products.length(); i++) {

                Log.i("Rou", "Adding JCP offer # " + (i + 1));
                JsonObject product = products.getJsonObject(i);
                logLongMessage(product.toString());

                // A missing required field, such as name, links or prices, throws inside this
                // block and skips only that product.
                try {
                    Offer offer = new Offer();

                    //id
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        offer.setId(product.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }

                    //name
                    offer.setName(product.getString("name"));

                    //description
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        offer.setDescription(product.getString("marketingLabel"));
                        // Some products carry the literal text "null" as their label, so it is
                        // turned into an empty description.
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
                        // Every offer gets the device's current position, not a product location.
                        // If no location is available, the coordinates stay unset and the offer is
                        // still kept.
                        offer.setLatitude((float) locationHelper.getLocation().getLatitude());
                        offer.setLongitude((float) locationHelper.getLocation().getLongitude());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //price
                    for (int j = 0; j < product.getJsonArray("prices").length(); j++) {
                        float price;
                        try {
                            // The dollar sign is stripped before parsing. If the value is not a
                            // parsable string, it is read as a JSON number instead.
                            String priceString = product.getJsonArray("prices").getJsonObject(j).getString("min").replace("$", "");
                            price = Float.parseFloat(priceString);
                        } catch (Exception e) {
                            e.printStackTrace();
                            price = (float) product.getJsonArray("prices").getJsonObject(j).getDouble("min");
                        }
                        if (offer.getAmount() == null || offer.getAmount() > price) {
                            offer.setAmount(price);
                        }
                    }

                    // A product whose prices array is empty never gets an amount and is skipped.
                    if (offer.getAmount() == null || offer.getAmount().equals(Float.MAX_VALUE)) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    //images
                    JsonArray images = product.getJsonArray("images");
                    String allImages = "";
                    for (int j = 0; j < images.length(); j++) {
                        String imageUrl = images.getJsonObject(j).getString("url").replace(".tif", ""); // drop the TIFF extension
                        // Adds each distinct image once at 800x800. The trailing space separates
                        // URLs in the combined string.
                        if (!allImages.contains(imageUrl))
                            allImages += imageUrl + "?fmt=jpg&fit=constrain,1&wid=" + 800 + "&hei=" + 800 + "&resmode=sharp2 ";
                        // Only the PRIMARY image becomes the 200x200 thumbnail. If several are
                        // PRIMARY, the last one wins.
                        if (images.getJsonObject(j).getString("type").equals("PRIMARY"))
                            offer.setImageUrl(imageUrl + "?fmt=jpg&fit=constrain,1&wid=" + 200 + "&hei=" + 200 + "&resmode=sharp2 ");
                    }
                    // A product with no PRIMARY image is dropped, even if it has other images.
                    if (Utils.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        continue;
                    }
                    offer.setImageUrls(allImages);

                    setOfferDefaults(offer);

                    //check for duplicates
                    boolean added = true;
                    // An offer counts as a duplicate only when both the id and the thumbnail URL
                    // match. The same id with a different image is kept. This is a linear scan
                    // over the whole list for each product.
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
     * Same contract as parseJcpOffers: returns true only if at least one offer was appended.
     */
    private boolean parseRakutenOffers(String rawResult) {
        boolean properOffersFound = false;

        try {
            JsonObject json = JsonParser.parse(rawResult);

            Log.i("Rou", "JSON response: " + json.toString());
            JsonArray productsArray;

            try {
                // "item" comes back as an array when there are several results and as a single
                // object when there is one. The single object is wrapped so the loop below handles
                // both cases.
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
                        // If linkid cannot be read as a string, for example when it is numeric,
                        // its raw value is turned into text.
                        offer.setId("" + product.get("linkid"));
                    }

                    //name
                    offer.setName(product.getString("productname"));

                    //description
                    try {
                        // The long and short descriptions are joined with a blank line. If either
                        // is missing, the description is left unset.
                        offer.setDescription(product.getJsonObject("description").getString("long") + "\n\n" + product.getJsonObject("description").getString("short"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //url
                    offer.setUrl(product.getString("linkurl"));
                    if (Utils.isNullOrEmpty(offer.getUrl())) {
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
                    if (Utils.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        // Unlike the other sources, a missing image does not drop the offer. It is
                        // kept with a single-space image URL.
                        offer.setImageUrl(" ");
                    }

                    //price
                    try {
                        // The sale price is tried as a string first, then as a JSON number.
                        String priceString = product.getJsonObject("saleprice").getString("content");
                        offer.setAmount(Float.parseFloat(priceString));
                    } catch (Exception e) {
                        e.printStackTrace();
                        offer.setAmount((float) product.getJsonObject("saleprice").getDouble("content"));
                    }

                    if (offer.getAmount() == null) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    try {
                        // The secondary category is preferred. The primary category is used when
                        // the secondary is empty.
                        offer.setCategory(product.getJsonObject("category").getString("secondary"));
                        if (Utils.isNullOrEmpty(offer.getCategory()))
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
     * Same contract as the other parsers: returns true only if at least one offer was appended.
     */
    private boolean parseWalmartOffers(String rawResult) {
        boolean properOffersFound = false;

        try {
            JsonObject json = new JsonObject(rawResult);

            Log.i("Rou", "Walmart JSON response: " + json.toString());
            JsonArray products;

            try {
                // As with Rakuten, a single result may come as an object instead of an array, so
                // it is wrapped.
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
                        offer.setId(product.getString("itemId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        offer.setId("" + product.get("itemId"));
                    }

                    //name
                    offer.setName(product.getString("name"));

                    //description
                    try {
                        // keeps the JSONException catch below legal
                        if (false) {
                            throw (JSONException) null;
                        }
                        // longDescription is preferred and shortDescription is the fallback. Both
                        // are trimmed.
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
                    if (Utils.isNullOrEmpty(offer.getImageUrl())) {
                        Log.e("Rou", "image was null");
                        continue;
                    }

                    //price
                    try {
                        String priceString = product.getString("salePrice");
                        offer.setAmount(Float.parseFloat(priceString));
                    } catch (Exception e) {
                        e.printStackTrace();
                        offer.setAmount((float) product.getDouble("salePrice"));
                    }

                    if (offer.getAmount() == null) {
                        Log.e("Rou", "amount was null");
                        continue;
                    }

                    try {
                        // Keeps the last path segment. For example, "Home/Kitchen/Cookware" gives
                        // "Cookware".
                        String[] cats = product.getString("categoryPath").split("/");
                        offer.setCategory(cats[cats.length - 1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //images
                    JsonArray images = product.getJsonArray("imageEntities");
                    String allImages = "";
                    for (int j = 0; j < images.length(); j++) {
                        // Every large image is added with a trailing space as separator. No
                        // deduplication is done here.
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

    /**
     * Reposts itself every 1000 ms without any condition. The loop ends only when listView is null
     * at run time.
     */
    private void scheduleListRefresh() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView == null)
                    return;

                if (listView.getAdapter() != null) {
                    try {
                        ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } catch (Exception e) {
                        // Once a header or footer is added, the list wraps its adapter in a
                        // HeaderViewListAdapter. The direct SimpleAdapter cast then fails, so the
                        // wrapped adapter is notified instead.
                        if (((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() != null)
                            ((SimpleAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
                    }
                }

                flagC = true;
                scheduleListRefresh();
            }
        }, 1000L);
    }

    /**
     * Stores the device location in the account and saves it. It returns early on a null context,
     * when no account name is stored, when "broadcast_location" is off (it defaults to on), or
     * when no valid location is available.
     */
    public static void updateLocation(final Context context) {
        if (context == null) {
            Log.e("Rou", "Updating location: context is null.");
            return;
        }
        Utils.initAppInfo(context);
        Log.i("Rou", "Updating location for " + MyApplication.currentTag + " " + MyApplication.currentChatId);

        // Opened lazily, because this static method can run before any instance has set prefs.
        if (prefs == null)
            prefs = context.getSharedPreferences("UserAccount", Context.MODE_PRIVATE);

        UserProfile account = Utils.loadAccountFromPrefs(prefs);

        if (account == null || Utils.isNullOrEmpty(account.getName())) {
            Log.i("Rou", "Updating location: not logged in.");
            return;
        }

        if (!prefs.getBoolean("broadcast_location", true)) {
            Log.i("Rou", "Updating location: broadcast disabled.");
            return;
        }

        try {
            if (locationHelper == null)
                locationHelper = LocationProvider.getInstance();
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

        if (!Utils.hasValidLocation(location)) {
            Log.i("Rou", "Updating user location failed 3");
            return;
        }

        final double lat = location.getLatitude();
        final double lng = location.getLongitude();

        GeoPoint originalLocation = new GeoPoint();
        originalLocation.setLatitude(account.getLatitude());
        originalLocation.setLongitude(account.getLongitude());

        Log.i("Rou", "Updating location, " + account.getLatitude() + " : " + (account.getLatitude() == null ? "" : Utils.distanceMiles(originalLocation, locationHelper.getGeoPoint())));

        // Saves only when no latitude is stored yet or the user has moved at least 0.02 miles,
        // which is about 106 feet (0.02 × 5280).
        if (account.getLatitude() == null || Utils.distanceMiles(originalLocation, locationHelper.getGeoPoint()) >= 0.02) {

            account.setLatitude((float) lat);
            account.setLongitude((float) lng);
            account.setPin("SaVeLoCaTiOn");
            account.setKey(null);

            // The stored profile is reloaded separately from account. Both get the new
            // coordinates, and the push token is copied only when it is non-empty and differs from
            // the stored one.
            profile = Utils.loadAccountFromPrefs(prefs);
            final String regId = Utils.fetchPushToken(context);
            if (!Utils.isNullOrEmpty(regId))
                if (profile.getRegId() == null || !profile.getRegId().equals(regId)) {
                    profile.setRegId(regId);
                    account.setRegId(regId);
                }
            profile.setLatitude((float) lat);
            profile.setLongitude((float) lng);

            // The local copy is written first. If the remote save then throws, it is only logged,
            // and the local coordinates are already updated.
            Utils.saveAccountToPrefs(prefs, profile);
            try {
                Utils.saveAccount(account, context);
                Log.i("Rou", "Updating location successful!");
            } catch (Throwable e) {
                e.printStackTrace();
                Log.e("Rou", e.toString());
            }
        } else
            Log.i("Rou", "Updating location was not necessary.");
    }

    /**
     * Reuses the generic custom_dialog layout. Fields this dialog does not need are hidden, and
     * the SMS checkbox is repurposed as the block option.
     */
    final void showReportDialog(final String blockedPeople) {
        final Dialog dialog = new MessageDialog(activity);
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
                // The reason is measured after trimming and must be at least 20 characters.
                if (message.length() < 20) {
                    Toast.makeText(activity, "Minimum 20 characters reporting reason required.", Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity, "Thanks!  This person has been reported for further review.", Toast.LENGTH_LONG).show();
                // The report is sent whether or not blocking is chosen.
                sendNotification("This member: " + memberName + " " + accountNumberValue + " " + currentUserName + " has reported this person: " + anotherPersonsAccount.getCreatorName() + " (" + anotherPersonsAccount.getName() + " id:" + anotherPersonsAccount.getKey().getNumericId() + ")\n\nCustom message: " + message, "reports@mail.example");

                // Blocking needs a signed-in user and the box checked. The person's numeric id is
                // appended to the comma-separated blockedPeople list and saved both locally and
                // remotely.
                if (!isNotSignedIn() && isSold.isChecked() && !blockedPeople.contains("" + anotherPersonsAccount.getKey().getNumericId())) {
                    profile.setBlockedPeople(blockedPeople + "," + anotherPersonsAccount.getKey().getNumericId());
                    Utils.saveAccountToPrefs(prefs, profile);
                    Utils.saveAccount(profile, activity.getApplicationContext());
                    MyApplication.lastActiveTime = Utils.nowMillis();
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

    /**
     * Converts dp to pixels for the current screen. For example, 48 dp at density 2.0 gives 96 px.
     */
    final void setImageButtonWidth(ImageButton button, int widthDIP) {
        button.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDIP, getResources().getDisplayMetrics());
        button.requestLayout();
    }

    /**
     * Both the host activity's loading state and MainActivity's progress indicator are updated, so
     * they stay in step.
     */
    private void setLoading(boolean loading) {
        activity.setLoading(loading);
        ((MainActivity) MainActivity.currentActivity).setProgressVisible(loading);
    }

    /**
     * Only some filters are persisted. Batch size, the shared offer id and onlyMyChannel go into
     * static fields and are lost when the process ends. commit() writes synchronously.
     */
    private void saveFilters(SearchFilters filters) {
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
}
