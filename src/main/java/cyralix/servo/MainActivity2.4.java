package cyralix.servo;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.amazon.device.ads.AdListener;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;

import app.model.UserProfile;
import cyralix.offeria.R;
import geo.GeoPoint;
import json.JsonArray;
import json.JsonObject;
import model.Offer;
import ui.HostActivity;
import ui.MessageDialog;

/**
 * Most of its state is static and shared by every instance. This includes the offers list, which
 * the geocoding thread walks and resetList clears.
 */
public class MainActivity2 extends Fragment implements AdListener {

    static SharedPreferences prefs;
    static HostActivity activity;
    private static long lastTimestamp;
    private static UserProfile myAccount;
    private static LocationProvider locationHelper;
    private static Long myAccountId;
    private static String currentUserName;
    private static String memberName;
    private static Long accountNumberValue;


    public static UserProfile anotherPersonsAccount;
    public static MessagesFragment messagesFragment;
    static List<Offer> offers = new ArrayList<>();
    private static int countZ;
    private static BackgroundTask backgroundTask;
    String filterText;
    private ListAdapter adapter;
    private List<Map<String, Object>> listData;
    private List<Integer> idList;
    private TextView emptyText;
    private int countS;
    private ViewGroup bottomContainer;
    private boolean flag;

    final void contactParticipant() {

        if (!MainActivity.checkLocationForPosting(activity, locationHelper, false)) {
            return;
        }

        GeoPoint latLng1 = new GeoPoint();
        latLng1.setLatitude(anotherPersonsAccount.getLatitude());
        latLng1.setLongitude(anotherPersonsAccount.getLongitude());

        // Falls back to 2500 miles when the other profile gives no limit or a limit of zero or
        // less.
        int contactDistance = 2500;
        if (anotherPersonsAccount.getContactDistance() != null && anotherPersonsAccount.getContactDistance() >0 ) {
            contactDistance = anotherPersonsAccount.getContactDistance();
        }
        // The distance limit applies only when both our location and the other person's latitude
        // are known; otherwise contact is allowed.
        if (locationHelper.getLocation() != null && anotherPersonsAccount.getLatitude() != null &&
                AppHelper.distanceMiles(latLng1, locationHelper.getGeoPoint()) > contactDistance) {
            showMessageDialog(getString(R.string.warning), "This person is too far from you!");
            return;
        }

        // The three-way chooser appears only when the person accepts SMS and has a phone number;
        // otherwise the message dialog opens directly.
        if (anotherPersonsAccount.getSendSms() && !AppHelper.isNullOrEmpty(anotherPersonsAccount.getPhone())) {

            final AlertDialog alert = new AlertDialog.Builder(activity).n("Contact Participant").
                    f("How would you like to contact " + anotherPersonsAccount.getCreatorName() + "?")
                    .a();

            LayoutInflater inflater = activity.getLayoutInflater();
            View alertView = inflater.inflate(R.layout.alert_dialog, null);

            Button btnH = alertView.findViewById(R.id.button1);
            btnH.setText("Via Email");
            // Both sides need a registration id for the message to go as an instant message.
            if ( !AppHelper.isNullOrEmpty(myAccount.getRegId()) &&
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

            alert.j(alertView);
            alert.show();

        } else {
            sendMessage(anotherPersonsAccount);
        }
    }

    private void sendMessage(UserProfile destAccount) {
        dialog = new MessageDialog(activity);
        final String fromName = myAccount.getName();
        // Identity is decided by comparing names only.
        if (fromName.equals(destAccount.getName())) {
            Toast.makeText(activity, "You cannot message yourself!",  Toast.LENGTH_LONG).show();
            return;
        }

        dialog.setContentView(R.layout.message_entry);
        dialog.setTitle("Message Participant");

        TextView dialogTitle = dialog.findViewById(R.id.title);
        MainActivity.centerTextView(dialogTitle);

        if ( !AppHelper.isNullOrEmpty(myAccount.getRegId()) &&
                !AppHelper.isNullOrEmpty(destAccount.getRegId()) ) {
            TextView descriptionTitle = dialog.findViewById(R.id.textView2);
            descriptionTitle.setText("Please enter your instant message below to " + destAccount.getCreatorName() + ".");
        } else {
            TextView descriptionTitle = dialog.findViewById(R.id.textView2);
            descriptionTitle.setText("Please enter your message below to " + destAccount.getCreatorName() + ".");
        }
        dialog.findViewById(R.id.textView2).setVisibility(View.VISIBLE);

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

                // The message is trimmed first, so whitespace alone counts as empty.
                if (message.length() < 1) {
                    Toast.makeText(activity, "Message too short!",  Toast.LENGTH_LONG).show();
                    return;
                }

                // Count repeated messages by their letters and digits only
                String canonicalPost = message.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                // Only messages with at least 20 letters and digits are counted. Shorter ones are
                // never stored, so the check below always lets them through.
                if (canonicalPost.length()>=20) {
                    if (OfferDetailsActivity.sentMessageCounts.containsKey(canonicalPost)) {
                        OfferDetailsActivity.sentMessageCounts.put(canonicalPost, OfferDetailsActivity.sentMessageCounts.get(canonicalPost) + 1);
                    } else {
                        OfferDetailsActivity.sentMessageCounts.put(canonicalPost, 1);
                    }
                }
                // The count rises before this check, so an identical long message is sent twice
                // and refused from the third try on. For example, "Hello there, friend! How are
                // you?" becomes the 25-character key "hellotherefriendhowareyou". Refused attempts
                // still raise the count. The map is shared with OfferDetailsActivity, so sends
                // from either screen count together.
                if (OfferDetailsActivity.sentMessageCounts.get(canonicalPost)!= null && OfferDetailsActivity.sentMessageCounts.get(canonicalPost) >= 3) {
                    Toast.makeText(activity, "Sorry!  You cannot send the same message multiple times.",  Toast.LENGTH_LONG).show();

                } else {
                    MessageSender.sendOfferMessage(message, "", myAccount, destAccount, -1L);
                    Toast.makeText(activity, "Message sent!",  Toast.LENGTH_LONG).show();
                }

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


    private ListView listView;

    private ListAdapter createAdapter(List<Offer> offers) {
        addPlaces(offers);
        // keys and ids are parallel arrays of equal length. The last pair binds "isRetailer" to
        // the icon view a second time.
        String[] keys = {
                "placeIcon", "placeName", "placeAddress", "placeDistance", "isSold", "isBusinessChannel", "isRetailer"
        };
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
        Integer[] integers = new Integer[viewIdsLength];
        for (int i = 0; i <= viewIdsLength-1; i++) {
            integers[i] = ids[i];
        }


        // Leaving out the last id changes nothing in the set, since the icon id is already among
        // the first six.
        HashSet<Integer> viewIds = new HashSet<Integer>(Arrays.asList(integers));
        adapter.setViewBinder(new TicketViewBinder(viewIds));

        return adapter;
    }

    private Dialog dialog;

    public void geocodeOffers() {
        Log.i("Rou", "Running enrichEbayItemsWithLatLong");

        Thread t = new Thread(new Runnable() {
            public void run() {

                try {

                    Geocoder geocoder = new Geocoder(activity);

                    int rebuildIdx = 0;
                    for (Offer offer : offers) {
                        if (offer.getLatitude() == null) {
                            String sourceAddress = offer.getZip();

                            List<Address> address = null;
                            try {
                                address = geocoder.getFromLocationName(sourceAddress, 1);
                                // A successful lookup clears the stored address, even if no
                                // coordinates come back.
                                offer.setAddress("");
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("Rou", "eBay offer zip code failed");

                                try {
                                    // A null result makes the next line throw, and that is caught
                                    // below, so the offer keeps a null latitude.
                                    com.google.android.gms.maps.model.LatLng latLng = geocodeZip(offer.getZip());
                                    offer.setLatitude((float) latLng.b);
                                    offer.setLongitude((float) latLng.n);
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
                                // Returning here ends the whole pass at the first offer that still
                                // has no coordinates. Later offers stay ungeocoded and the final
                                // UI update below is skipped.
                                return;
                            }

                            // Refreshes the list on every fifth geocoded offer. With 12 offers to
                            // geocode, this refreshes after the 1st, 6th and 11th, then once more
                            // after the loop.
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
    static int batch;
    private long lastRefresh;

    public void resetList() {

        if (listView != null) {
            if (bottomContainer != null) {
                // The header is removed while the list still exists, before the adapter is
                // detached.
                listView.removeHeaderView(bottomContainer);
            }
            listView.setAdapter(null);
            listView.invalidateViews();
        }

        // A missing view here is only logged, so the reset of the list state below still runs.
        try {
            activity.findViewById(R.id.createOrSubscribeToChannel).setVisibility(View.GONE);
            activity.findViewById(R.id.tabHost).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            adapter = null;
            listData = null;
            if (offers != null) {
                offers.clear();
            }
            // batch restarts at 0 together with the emptied offers list.
            batch = 0;
            MyApplication.flagR = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InputStream openConnection2(String urlP, String authorization) throws IOException {
        InputStream input = null;

        URL url = new URL(urlP);

        URLConnection con = url.openConnection();
        con.setConnectTimeout(5000); //set the connect timeout
        // A read timeout of 0 waits without limit; only connecting is bounded, to 5 seconds.
        con.setReadTimeout(0);

        if (urlP.contains("developer.api.walmart.com")) {
            RequestSigner requestSigner = new RequestSigner();

            long intimestamp = System.currentTimeMillis();

            String consumerId = "CONSUMER_ID_PLACEHOLDER";
            String privateKey = "PRIVATE_KEY_PLACEHOLDER";

            Log.i("Rou", "intimestamp: " + intimestamp);

            //String to sign.
            Map<String, String> signedHeaders = new HashMap<>();
            signedHeaders.put("WM_CONSUMER.ID", consumerId);
            signedHeaders.put("WM_CONSUMER.INTIMESTAMP", Long.toString(intimestamp));
            signedHeaders.put("WM_SEC.KEY_VERSION", "2");
            // Only the second part is signed. The same timestamp value goes into both the signed
            // map and the request headers, so it is read once.
            String[] signingParts = RequestSigner.toSigningParts(signedHeaders);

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
            // A non-https URL fails this cast, and the catch below makes the method return null.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) con;
            //set to GET
            httpsConnection.setRequestMethod("GET");
            if (!AppHelper.isNullOrEmpty(authorization)) {
                httpsConnection.setRequestProperty("Authorization", authorization);
            }
            httpsConnection.connect();

            // The error body is only logged. getInputStream below then throws for error status
            // codes, and the method returns null.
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

    /**
     * Blocks the calling thread until the background task has run; geocodeOffers calls it from its
     * own worker thread. The result is null whenever the lookup, the stream or the JSON parsing
     * fails.
     */
    public LatLng geocodeZip(final String address) {

        final CountDownLatch latch = new CountDownLatch(1);
        final LatLng[] z = new LatLng[1];

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    String addressNew = URLEncoder.encode(address, "UTF-8");
                    String zUrl =
                            "https://maps.google.com/maps/api/geocode/json?address=" +
                                    addressNew + "&ka&sensor=false";
                    InputStream is = openConnection2(zUrl, "");
                    String json = "";
                    // The "\A" delimiter makes the whole stream one token; an empty stream leaves
                    // json as "".
                    Scanner s = new Scanner(is).useDelimiter("\\A");
                    if (s.hasNext()) {
                        json = s.next();
                    }
                    Log.i("Rou", json);
                    is.close();

                    //convert json to object
                    JsonObject jsonRoot = new JsonObject(json);
                    // Only the first result is used; an empty results array throws and leaves the
                    // result null.
                    double lng = ((JsonArray) jsonRoot.get("results")).get(0).getObject("geometry").getObject("location").getDouble("lng");
                    double lat = ((JsonArray) jsonRoot.get("results")).get(0).getObject("geometry").getObject("location").getDouble("lat");

                    z[0] = new com.google.android.gms.maps.model.LatLng(lat, lng);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counted down after the catch, so the waiting caller is released even when the
                // lookup throws.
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

        final int firstPosition = listView.getFirstVisiblePosition();
        final int lastPosition = firstPosition + listView.getChildCount() - 1;
        final int offset = listView.getHeaderViewsCount();

        // position counts data rows only, so header views are added. For example, with 1 header,
        // first visible 3 and 5 children (visible 3–7), position 4 maps to 5 and child index 2.
        int getPosition = position + offset;

        if (getPosition >= listView.getCount()) {
            return null;
        }

        if (getPosition < firstPosition || getPosition > lastPosition) {

            // The child view may be retrieved more efficiently from the adapter instead of the listView.

            if (listView.getAdapter() == null) {
                return null;
            }

            // An off-screen row is built fresh by the adapter, with no recycled view. Rows must be
            // LinearLayouts, or the cast fails.
            return (LinearLayout) listView.getAdapter().getView(getPosition, null, listView);
        }

        LinearLayout childView = (LinearLayout) listView.getChildAt(getPosition - firstPosition);
        return childView;
    }

    public void hideKeyboard(EditText editText) {
        // Focus is cleared first; the keyboard is then hidden through the field's window token.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void loadCurrentUser() {

        myAccount = AppHelper.loadAccountFromPrefs(prefs);
        currentUserName = myAccount.getName();
        myAccount.getPhone();
        memberName = myAccount.getCreatorName();
        // This throws if the stored profile has no SMS setting.
        myAccount.getSendSms().booleanValue();
        accountNumberValue = myAccount.getKey().getId();
        myAccountId = myAccount.getChannel();
    }

    public void logLongMessage(String message) {

        // Output longer than 4000 characters is logged in pieces. For 9000 characters, chunks is
        // 2, giving pieces 0–3999, 4000–7999 and 8000–8999 labelled "0 of 2" to "2 of 2". At an
        // exact multiple such as 8000, the last piece logged is empty.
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
}
