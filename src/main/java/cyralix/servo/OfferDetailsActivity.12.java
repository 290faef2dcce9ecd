package cyralix.servo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

import cyralix.offeria.R;
import app.model.ItemPage;
import app.model.UserProfile;
import pictures.PictureId;
import pictures.TicketResponse;
import distances.DistanceItem;
import followers.FollowersApi;
import geo.GeoPoint;
import offers.Offer;

public class OfferDetailsActivity extends d.d_2 {
    ListView listView;
    TextView headerView, priceView;
    Button button3, addBillButton;
    SharedPreferences preferences;

    ListView participantList;
    List<UserProfile> participants = new ArrayList<UserProfile>();
    List<TicketResponse> photos = new ArrayList<TicketResponse>();
    private List<DistanceItem> distanceItems = null;
    private LocationProvider locationProvider = LocationProvider.getInstance();
    /**
     * Static, so it is shared by every instance of this activity, and both tasks read it.
     */
    public static Offer currentOffer;

    boolean bidsShown = false;
    private boolean detailsLoaded = false;
    Long currentUserId2;
    UserProfile selectedParticipant = null;
    private UserProfile myParticipant = null;
    Dialog dialog = null;
    int pendingTasks = 0;
    /**
     * Copied into a LinkedList because the fixed-size list from Arrays.asList would reject the
     * add(0, ...) in parseEbayPictures.
     */
    private List<String> conditionNames = new LinkedList<>(Arrays.asList(new String[]{"Not Specified", "New (Brand New)",
            "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)",
            "Damaged or Not Working (For Parts)"}));


    private class LoadParticipantsTask extends AsyncTask<Offer, Void, ItemPage> {
        private LoadParticipantsTask() {
            Logger.getLogger(LoadParticipantsTask.class.getName());
        }

        private ListAdapter buildParticipantAdapter(List<UserProfile> profiles) {
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            for (UserProfile up : profiles) {
                Map<String, Object> row = new HashMap<String, Object>();
                // Negative ids mark profile pictures
                row.put("offerIcon",
                        up.getPictureId() != null && up.getPictureId().longValue() > 0L ? Long.valueOf(up.getPictureId().longValue() * -1L)
                        : up.getPictureUrl() != null && !up.getPictureUrl().isEmpty() ? up.getPictureUrl()
                        : Integer.valueOf(R.drawable.person_small));
                // The negated id is the same value placed in the icon column above.
                if (up.getPictureId() != null && up.getPictureId() > 0L) {
                    MyApplication.profileImageIds.add(Long.valueOf(up.getPictureId().longValue() * -1L));
                }
                StringBuilder title = new StringBuilder().append(up.getNickname());
                boolean isCreator = currentOffer.getCreatorId().equals(up.getKey().getAboutMe());
                String bidLine = "";
                row.put("offerTitle",
                        title.append(isCreator ? "<br><b><font color=\"#32CD32\">(CREATOR)</font></b>" : "")
                        .append(up.getSelected().booleanValue() ? "<br><b><font color=\"#FF00FF\">(SELECTED)</font></b>" : "")
                        .toString());
                StringBuilder ratingLine = new StringBuilder().append("Rating: ")
                        .append(up.getRatingCount().intValue() > 0
                        ? String.format("%.1f", Float.valueOf(up.getRatingSum().floatValue() / up.getRatingCount().intValue())) + "/5.0 ("
                        + up.getRatingCount() + " ratings)" : "N/A").append("<br>");
                // The creator's row never shows a bid line.
                if (!currentOffer.getCreatorId().equals(up.getKey().getAboutMe())) {
                    bidLine = new StringBuilder().append("Bid amount: <b>$").append(String.format("%.2f", up.getDollarValue()))
                            .append("</b> (").append(AppHelper.formatDate(up.getDatePlacedBid() != null ? up.getDatePlacedBid().longValue() : AppHelper.currentTimeMillis(), true, false))
                            .append(")<br>").toString();
                }
                String ratingAndBid = ratingLine.append(bidLine).toString();
                GeoPoint location = new GeoPoint();
                location.setLatitude(up.getLatitude());
                location.setLongitude(up.getLongitude());
                String details = "<font color=\"gray\">" + (locationProvider.getLocation() != null && up.getLatitude() != null
                        ? formatDistance(location) : "Distance information unavailable") + "</font><br>";
                // Type 600 offers show only distance and phone, without rating or bid.
                if (currentOffer.getType().intValue() != 600) {
                    details = ratingAndBid + details;
                }
                if (up.getSharePhone() != null && up.getSharePhone() && up.getPhoneNumber() != null && !up.getPhoneNumber().isEmpty()) {
                    details = details + "<font color=\"blue\">Phone number on file.</font>";
                }
                row.put("offerDetails", details);
                rows.add(row);
            }
            SimpleAdapter adapter = new SimpleAdapter(OfferDetailsActivity.this, rows,
                    R.layout.person_item, new String[]{"offerIcon", "offerTitle", "offerDetails"},
                    new int[]{R.id.person_Image, R.id.offer_name, R.id.offer_description}) {
                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete_button);
                    // For type 600 offers, only the creator gets delete buttons, and not on their
                    // own row. For every other type, a user gets a delete button only on their own
                    // row.
                    if (currentOffer.getType().intValue() == 600) {
                        if (!currentUserId2.equals(currentOffer.getCreatorId())) {
                            deleteButton.setVisibility(View.GONE);
                        } else if (currentUserId2.equals(participants.get(position).getKey().getAboutMe())) {
                            deleteButton.setVisibility(View.GONE);
                        }
                    } else if (!currentUserId2.equals(participants.get(position).getKey().getAboutMe())) {
                        deleteButton.setVisibility(View.GONE);
                    }
                    deleteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("Rou", "position=" + position);
                            // A type 600 creator may remove any participant after confirming.
                            // Every other case falls through to the own-row checks below.
                            if (currentOffer.getType().intValue() == 600
                                    && currentUserId2.equals(currentOffer.getCreatorId())) {
                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.warning)
                                        .setMessage("Are you sure you want to remove this participant from your group or event?")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {
                                                // The position comes from getView, so this relies on
                                                // adapter row i being participants.get(i). Any
                                                // reordering or filtering of participants must
                                                // happen before the adapter is built from it.
                                                AppHelper.deleteParticipant(participants.get(position).getParticipantId());
                                                refreshParticipants();
                                                Toast.makeText(OfferDetailsActivity.this, "Participant has been removed.", Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {}
                                        }).show();
                                return;
                            }
                            if (!currentUserId2.equals(participants.get(position).getKey().getAboutMe())) {
                                showAlert(getString(R.string.warning),
                                        "Only the participant can remove herself or himself from the participants' list.");
                                return;
                            }
                            // For the creator, deleting their own row means deleting the whole
                            // offer, not just a bid.
                            if (currentUserId2.equals(currentOffer.getCreatorId())) {
                                confirmDeleteOffer("You are the creator of this offer.  Are you sure you'd like to delete your offer?");
                            } else {
                                // A bid that has been selected can no longer be withdrawn.
                                if (participants.get(position).getSelected()) {
                                    showAlert("Sorry!", "Bids cannot be removed once they are accepted.");
                                    return;
                                }
                                new AlertDialog.Builder(v.getContext()).setTitle(R.string.warning)
                                        .setMessage("Are you sure you want to remove your bid from this offer?")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {
                                                AppHelper.deleteParticipant(participants.get(position).getParticipantId());
                                                refreshParticipants();
                                                Toast.makeText(OfferDetailsActivity.this,
                                                        "Your bid has been removed from this offer.", Toast.LENGTH_LONG).show();
                                            }
                                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {}
                                        }).show();
                            }
                        }
                    });
                    return row;
                }
            };
            adapter.setViewBinder(new PersonViewBinder(R.id.person_Image, R.id.offer_name, R.id.offer_description));
            return adapter;
        }

        @Override
        protected ItemPage doInBackground(Offer... ofrs) {
            FollowersApi service = null;
            FollowersApi.ApiClientBuilder builder = new FollowersApi.ApiClientBuilder(t6.a_2.a(), new b7.a_2(), null);
            builder = RequestHelper.configureRequest(builder);
            builder.setClientTag(MyApplication.currentTag);
            service = builder.build();

            ItemPage newIp = null;
            try {
                newIp = service.offersRequest()
                        .addParam("offerId", 1L*currentOffer.getOfferRecord().getRecordId())
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return newIp;
        }

        @Override
        protected void onPostExecute(ItemPage ep) {
            // The load button is re-enabled whatever the result.
            Button loadBtn = (Button) findViewById(R.id.button1);
            loadBtn.setEnabled(true);
            // Several tasks share one progress indicator. onPreExecute increments the count, and
            // the indicator is hidden only when the last running task finishes.
            pendingTasks--;
            if(pendingTasks == 0) {
                setProgressBarIndeterminateVisibility(false);
                showProgress(false);
            }
            // Needs at least one participant, or the list is cleared.
            if(ep != null && ep.getItems() != null && ep.getItems().size() >= 1) {
                priceView.setText(R.string.offers);

                // Enabled only on success, since onPreExecute disables it.
                findViewById(R.id.showHideBidsButton).setEnabled(true);

                participants = ep.getItems();
                Log.i("Rou", "Num received participants " + participants.size());
                class ParticipantComparator implements Comparator<UserProfile> {
                    public int compare(UserProfile lhs, UserProfile rhs) {
                        return lhs.getDollarValue().compareTo(rhs.getDollarValue());
                    }
                }
                // Goods offers list the highest bid first, promoted offers list the lowest first,
                // and any other offer keeps the server's order. A null dollar value would throw
                // here.
                if(isGoodsOffer()) {
                    Collections.sort(participants, Collections.reverseOrder(new ParticipantComparator()));
                }
                else if(isPromoted()) {
                    Collections.sort(participants, new ParticipantComparator());
                }

                // For services offers or offers with a quantity, a viewer who is not the creator
                // sees only the creator's row and their own.
                if((isServicesOffer() || hasQuantity()) && !currentUserId2.equals(currentOffer.getCreatorId())) {
                    // Iterates backwards so that removing row i never shifts a row that has not
                    // been checked yet.
                    for (int i = participants.size() - 1; i >= 0; --i) {
                        if(!participants.get(i).getKey().getAboutMe().equals(currentOffer.getCreatorId()) &&
                                !participants.get(i).getKey().getAboutMe().equals(currentUserId2)) {
                            participants.remove(i);
                        }
                    }
                }
                Log.i("Rou", "Num A received participants " + participants.size());

                // Moving row i to index 0 shifts rows 0..i-1 down by one, so the next unvisited
                // row stays at i+1 and none is skipped. Selected rows end up in reverse order: [A,
                // S1, B, S2] becomes [S1, A, B, S2] and then [S2, S1, A, B].
                for(int i = 0; i < participants.size(); ++i) {
                    if(participants.get(i).getSelected()) {
                        UserProfile up = participants.get(i);
                        participants.remove(i);
                        participants.add(0, up);
                    }
                }
                Log.i("Rou", "Num B received participants " + participants.size());

                // This runs after the selected rows are moved, so the creator ends up first and
                // the selected rows follow. Only the first matching row is moved.
                for(int i = 0; i < participants.size(); ++i) {
                    if(participants.get(i).getKey().getAboutMe().equals(currentOffer.getCreatorId())) {
                        UserProfile up = participants.get(i);
                        participants.remove(i);
                        participants.add(0, up);
                        break;
                    }
                }
                Log.i("Rou", "Num C received participants " + participants.size());

                for(int i = 0; i < participants.size(); ++i) {
                    // Caches each profile by getName(); a later profile with the same name
                    // overwrites the earlier one.
                    MyApplication.pendingRequests.put(participants.get(i).getName(), participants.get(i));
                }

                ListAdapter adapter = buildParticipantAdapter(participants);
                participantList.setAdapter(adapter);
                updateDetails();

                if(currentOffer.getType() == 600) {
                    // The button label depends only on isAccountLoaded().
                    if(isAccountLoaded()) {
                        Button bidBtn = (Button) findViewById(R.id.bidButton);
                        bidBtn.setText("Unjoin");
                    }
                    else {
                        Button bidBtn = (Button) findViewById(R.id.bidButton);
                        bidBtn.setText("  Join  ");
                    }

                    findViewById(R.id.contactLinearLayout).setVisibility(View.GONE);
                    setupMap();
                    updateDetails();
                    // Contact options stay hidden for the creator and when the creator id is -1.
                    if(currentOffer.getCreatorId() != -1L && !currentUserId2.equals(currentOffer.getCreatorId())) {
                        findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.contactLinearLayout)).invalidate();
                    }
                }

                // Size the list to show all rows without scrolling
                View item = null;
                int totalHeight = 0;
                int spec = View.MeasureSpec.makeMeasureSpec(participantList.getWidth(), View.MeasureSpec.UNSPECIFIED);
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Reuses the previous row view as convertView, so only one row view is
                    // measured at a time.
                    item = adapter.getView(i, item, participantList);
                    if (i == 0)
                        item.setLayoutParams(new ViewGroup.LayoutParams(spec, ViewGroup.LayoutParams.WRAP_CONTENT));
                    item.measure(spec, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += item.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = participantList.getLayoutParams();
                // Total = sum of row heights + divider × (rows − 1). For example, three 120 px
                // rows with a 2 px divider give 364 px.
                params.height = totalHeight + participantList.getDividerHeight() * (adapter.getCount() - 1);
                participantList.setLayoutParams(params);
            }
            else {
                Log.e("Rou", getString(R.string.noOffers));
                if (ep == null)
                    priceView.setText(R.string.failedToRetrieveOffers);
                else
                    priceView.setText(R.string.noOffers);
                // On failure or an empty result, the list is cleared and the add-bill button is
                // hidden.
                participantList.setAdapter(null);
                addBillButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            priceView.setText(R.string.retrievingOffers);
            setProgressBarIndeterminateVisibility(true);
            showProgress(true);
            ++pendingTasks;
            // Disabled until a load succeeds.
            findViewById(R.id.showHideBidsButton).setEnabled(false);
        }
    }

    public class LoadPicturesTask extends AsyncTask<String, Void, Bitmap> {
        private InputStream openResponseStream(String strUrl) throws IOException {
            URLConnection urlConnection = new URL(strUrl).openConnection();
            urlConnection.setConnectTimeout(5 * 1000);
            // A read timeout of 0 means the read never times out. Only the connect step is
            // limited, to 5 s.
            urlConnection.setReadTimeout(0);
            InputStream targetStream = null;

            try {
                // A non-HTTPS URL fails this cast. The catch below swallows it, and null is
                // returned.
                HttpsURLConnection conn = (HttpsURLConnection) urlConnection;
                conn.setRequestMethod("GET");
                conn.connect();

                // Any status other than 200 also returns null. The Scanner in fetchPictures then
                // throws, and its Throwable catch swallows that, so no pictures are parsed.
                if (conn.getResponseCode() == 200) {
                    targetStream = conn.getInputStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return targetStream;
        }

        private void parseEbayPictures(String result) {
            try {
                xd.b_2 jsonObject = new xd.b_2(result);
                String galleryUrl = "";
                try {
                    galleryUrl = jsonObject.g("Item").i("GalleryURL");
                } catch (JSONException e1) {
                }
                boolean noPrimaryPicture = currentOffer.getImageUrl().contains("ebaystatic.com/pict/04040_0.jpg");// No picture in custom URL
                if(noPrimaryPicture == false) {// Check whether the cached picture for this URL is the placeholder
                    Bitmap cachedBmp = MyApplication.bitmapCacheByUrl.get("EBAYPICTURE" + currentOffer.getImageUrl());
                    // Decodes the placeholder resource and compares it pixel by pixel with the
                    // cached bitmap.
                    if(cachedBmp != null && cachedBmp.sameAs(BitmapFactory.decodeResource(getResources(), R.drawable.ebayna))) {
                        Log.e("Rou", "offer image needs especial improvement");
                        noPrimaryPicture = true;
                    }
                }

                xd.a_2 picturesUrls = jsonObject.g("Item").f("PictureURL");
                for (int i = 0; i < picturesUrls.j(); ++i) {
                    try {
                        // The primary image is replaced from the first picture only when no usable
                        // primary exists. It tries the rewritten first URL, then the gallery URL,
                        // then the first URL unchanged.
                        if(i == 0 && noPrimaryPicture) {// Replace primary picture with high-quality picture
                            if(picturesUrls.g(0).contains("$_57.")) {
                                String newHighQualityPrimaryVersion = picturesUrls.g(0).replace("$_57.", "$_55.");
                                currentOffer.setImageUrl(newHighQualityPrimaryVersion);
                            }
                            else if(!AppHelper.isNullOrEmpty(galleryUrl))
                                currentOffer.setImageUrl(galleryUrl);
                            else
                                currentOffer.setImageUrl(picturesUrls.g(0));
                        }

                        TicketResponse tr = new TicketResponse();
                        PictureId pictureId = new PictureId();
                        // Ids start at 1001 for both picture sources. The stored URL carries the
                        // same prefix as the cache key used above, plus a trailing space.
                        pictureId.setId(1001L + i);
                        tr.setPictureId(pictureId);
                        tr.setUrl("EBAYPICTURE" + picturesUrls.g(i) + " ");
                        Log.i("Rou", tr.getUrl());
                        photos.add(tr);
                        invalidatePicture(pictureId.getId());
                    } catch (Exception e2) {
                        Log.e("Rou", e2.toString());
                        e2.printStackTrace();
                    }
                }

                try {
                    currentOffer.setConditionDescription(jsonObject.g("Item").i("ConditionDescription"));
                } catch (JSONException e) {
                }

                try {
                    // Inserts at index 0 and shifts the fixed names by one. Every parse adds one
                    // more entry.
                    conditionNames.add(0, jsonObject.g("Item").i("ConditionDisplayName"));
                } catch (JSONException e) {
                }

                try {
                    // Keeps only the text before the first colon, so "A:B:C" becomes "A".
                    currentOffer.setCategoryName(jsonObject.g("Item").i("PrimaryCategoryName").split(":")[0]);
                } catch (JSONException e) {
                }

                // The offer is persisted only if it has a discount, a non-empty description, and
                // no flagged words in the title or notes. An offer without a record is added,
                // while an existing one is updated only when its primary picture was replaced.
                if(hasDiscount() && !AppHelper.isNullOrEmpty(currentOffer.getDescription()) &&
                        !AppHelper.containsBadWords(currentOffer.getTitle()) &&
                        !AppHelper.containsBadWords(currentOffer.getNotes())) {
                    if(currentOffer.getOfferRecord() == null)
                        new AddOfferTask().execute(currentOffer);
                    else if(noPrimaryPicture)
                        AppHelper.updateOffer(currentOffer);
                }

            } catch (Exception e) {
                Log.e("Rou", e.toString() + " " + e.getStackTrace());
                e.printStackTrace();
            }
        }

        private void parseEventPictures(String result) {
            try {
                xd.b_2 jsonObject = new xd.b_2(result);

                // Only the first event's images are read.
                xd.a_2 picturesJa = jsonObject.g("_embedded").f("events").e(0).f("images");
                for (int i = 0; i < picturesJa.j(); ++i) {
                    try {
                        int thisWidth;
                        try {
                            thisWidth = Integer.parseInt(picturesJa.e(i).i("width"));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            // The width may come as a string or a number, so the number getter is
                            // the fallback.
                            thisWidth = picturesJa.e(i).e("width");
                        }
                        // Images 1000 px wide or narrower are skipped, which leaves gaps in the
                        // ids derived from i.
                        if(thisWidth <= 1000)
                            continue;

                        TicketResponse tr = new TicketResponse();
                        PictureId pictureId = new PictureId();
                        pictureId.setId(i + 1001L);
                        tr.setPictureId(pictureId);
                        tr.setUrl("EBAYPICTURE" + picturesJa.e(i).i("url") + " ");
                        Log.i("Rou", tr.getUrl());
                        photos.add(tr);
                    } catch (Exception e2) {
                        Log.e("Rou", e2.toString() + " " + e2.getStackTrace());
                        e2.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Log.e("Rou", e.toString());
                e.printStackTrace();
            }
        }

        private Bitmap fetchPictures(String urlString) {
            InputStream instream;
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            try {
                instream = openResponseStream(urlString);
                // The "\A" delimiter reads the whole stream as one token. An empty body yields "".
                Scanner s = new Scanner(instream).useDelimiter("\\A");
                String result = s.hasNext() ? s.next() : "";
                Log.i("Rou", "GetPicturesResp: " + result);
                instream.close();

                // Recreates the list if it was nulled, so the parsers can append to it.
                if(photos == null)
                    photos = new ArrayList<TicketResponse>();

                // Any URL not containing "ebay.com" is parsed as an event response.
                if(urlString.contains("ebay.com"))
                    parseEbayPictures(result);
                else
                    parseEventPictures(result);

            } catch (Throwable e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap response = null;
            // Each URL is processed in turn. Only the last result is returned, and fetchPictures
            // always returns null.
            for (String url : urls) {
                response = fetchPictures(url);
            }
            return response;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Ignores the result; the parsed pictures reach the UI through photos.
            updatePhotoList();
            updateDetails();
        }
    }
}
