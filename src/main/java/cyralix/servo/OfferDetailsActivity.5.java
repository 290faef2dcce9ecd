package cyralix.servo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.geo.mapsv2.model.Marker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import app.model.UserProfile;
import base.HostActivity;
import cyralix.offeria.R;
import geo.GeoPoint;
import offers.Offer;

public class OfferDetailsActivity extends HostActivity {

    public static String accentColor = "#177171";
    public static String highlightColor = "#002244";

    List<UserProfile> participants = new ArrayList<>();
    TextView titleText;
    TextView headerView;
    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryIds;
    SharedPreferences prefs = null;
    Activity hostActivity;
    TextView hintText;
    public static Offer currentOffer = null;
    Long currentUserId2;
    UserProfile currentUser = null;
    String imagePath = "";
    private List<String> conditionNames = new LinkedList<>(Arrays.asList("Not Specified", "New (Brand New)", "Refurbished", "Used - Excellent (Like New)", "Used - Good (Normal Wear)", "Used - Fair or Poor (As Is)", "Damaged or Not Working (For Parts)"));
    private AdLayout adLayout;
    private List<Marker> amazonMarkers = null;
    private LocationProvider locationHelper = LocationProvider.getInstance();

    final void updateDetails() {
        String offerType = "Offer";
        if (currentOffer.getCategoryId() == 600) {
            offerType = AppHelper.isNullOrEmpty(currentOffer.getAccessCode()) ? "Group or Event" : "Private Group or Event";
            if (hasPhotosToUpload())
                findViewById(R.id.showHideBidsButton).setVisibility(View.GONE);
            else findViewById(R.id.showHideBidsButton).setVisibility(View.VISIBLE);

        }

        String soldOrUnavailable = "!!! SOLD !!!";

        if (isFreeOffer()) soldOrUnavailable = "CURRENTLY UNAVAILABLE";
        if (isPromoted()) soldOrUnavailable = "OFFER CLOSED";
        if (currentOffer.getCategoryId() == 209)
            soldOrUnavailable = "DRIVER IS UNAVAILABLE";

        String htmlContent = "";

        if (isGoodsOffer() && currentOffer.getSold() != null && currentOffer.getSold()
                || isServicesOffer() && currentOffer.getUnavailable() != null && currentOffer.getUnavailable()) {
            htmlContent = "<b>" + soldOrUnavailable + "</b><br>";
        }

        // This offer needs a review, highlight.
        if (isReviewNeeded()) {
            htmlContent = "<font color=\"#000000\"><b>* I need to leave a review</b></font><br>" + htmlContent;
        } else {
            if (currentOffer.getCategoryId() < 500 && isAccountLoaded()) {
                // Sellers shouldn't see they have pending bids.
                if (!currentUserId2.equals(currentOffer.getCreatorId()) && !findOfferById(currentUserId2).getSelected()) {
                    htmlContent = "<font color=\"#000000\"><b>* I am a bidder!</b></font><br>" + htmlContent;
                }
            }
        }

        if (isInWishlist()) {
            htmlContent = "<font color=\"#FFAEC9\"><b> ❤ In My Wishlist ❤ </b></font><br>" + htmlContent;
        }

        if (currentOffer.getCategoryId() != 600) {
            if (hintText.getText().equals(getString(R.string.noRecommendations))
                    && currentUserId2.equals(currentOffer.getCreatorId())) {
                if (currentOffer.getCategoryId() == 209)
                    htmlContent = "<font color=\"red\"><b>NOTE:</b> Please add a photo of your vehicle.</font><br>" + htmlContent;
                else {
                    htmlContent = "<font color=\"red\"><b>NOTE:</b> Adding a photo can significantly increase the visibility of your offers.</font><br>" + htmlContent;
                }
            }
        }

        GeoPoint offerLoc = new GeoPoint();
        offerLoc.setLatitude(currentOffer.getLatitude());
        offerLoc.setLongitude(currentOffer.getLongitude());

        int maxDistanceInMiles = 2500;

        if (!currentUserId2.equals(currentOffer.getCreatorId())) {
            if (participants != null && !participants.isEmpty()) {
                if (participants.get(0).getContactDistance() != null && participants.get(0).getContactDistance() > 0)
                    maxDistanceInMiles = participants.get(0).getContactDistance();
            }
        }

        if (locationHelper.getLocation() != null && currentOffer.getLatitude() != null && AppHelper.distanceMiles(offerLoc, locationHelper.getGeoPoint()) > maxDistanceInMiles
                && currentOffer.getCategoryId() != 600 && !isAffiliateUrl()) {
            htmlContent = "<font color=\"red\"><b>NOTE:</b> This offer is too far from you!</font><br>" + htmlContent;
        }

        if (htmlContent.endsWith("<br>"))
            htmlContent = htmlContent.substring(0, htmlContent.length() - 4);

        headerView.setText(Html.fromHtml(htmlContent));

        Spannable span = new SpannableString(headerView.getText());

        // Remove existing background highlights
        BackgroundColorSpan[] backgroundSpans = span.getSpans(0, span.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span1 : backgroundSpans) {
            span.removeSpan(span1);
        }

        // Set background highlight for wishlist item
        String myString = " ❤ In My Wishlist ❤ ";
        int i = TextUtils.indexOf(span, myString);

        while (i >= 0) {
            BackgroundColorSpan yellowBackground = new BackgroundColorSpan(0xFF07BAAD);
            span.setSpan(yellowBackground, i, i + myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = TextUtils.indexOf(span, myString, i + myString.length());
        }

        // Set highlight for Sold or Unavailable
        myString = soldOrUnavailable;
        i = TextUtils.indexOf(span, myString);

        while (i >= 0) {
            BackgroundColorSpan yellowBackground = new BackgroundColorSpan(0xFFFF7F27);
            span.setSpan(yellowBackground, i, i + myString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = TextUtils.indexOf(span, myString, i + myString.length());
        }

        if (!htmlContent.isEmpty()) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }

        headerView.setText(span);

        htmlContent = "<font color = " + accentColor + "><b>" + offerType + ": <br></b></font>"
                + "<font color = " + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>";

        titleText.setText(Html.fromHtml(htmlContent));
        htmlContent = "<font color = " + accentColor + "><b>Description, Terms, Shipping:</b></font><br>";

        if (currentOffer.getCategoryId() == 209)
            htmlContent = "<font color = " + accentColor + "><b>Description, Vehicle Make & Model:</b></font><br>";
        else if (currentOffer.getCategoryId() == 600)
            htmlContent = "<font color = " + accentColor + "><b>Description:</b></font><br>";

        if (!AppHelper.isNullOrEmpty(currentOffer.getDescription())) {
            String descriptionText = currentOffer.getDescription();

            // Revert back to our markup.
            descriptionText = descriptionText.trim().replace("\n", " <br> ")
                    .replace("&lt;", "<").replace("&gt;", ">").replace("<ul>", "<br>")
                    .replace("</ul>", "").replace("<li>", "<br>").replace("</li>", "");

            descriptionText = linkify(descriptionText);

            htmlContent += descriptionText;
        } else htmlContent += "N/A";

        String descriptionHtml = htmlContent;
        htmlContent = "";

        if (isGoodsOffer())
            htmlContent += "" + "<font color = " + accentColor + "><b>Condition: </b></font>"
                    + conditionNames.get(currentOffer.getCondition() == null ? 0 : currentOffer.getCondition()) + "<br>";

        if (currentOffer.getCategoryId() < 500) {
            String priceStatus = "Price: ";

            if (currentOffer.getFirmPrice() != null && currentOffer.getFirmPrice()) priceStatus = "Firm Price: ";

            if (hasQuantity()) priceStatus = "Price: ";

            if (isPromoted()) priceStatus = "Budget: ";

            if (currentOffer.getCategoryId() == 421) {
                htmlContent += "<font color = " + accentColor + "><b>Price: </b></font>Free!";
            } else if (currentOffer.getPrice() == null || currentOffer.getPrice() <= 0.0f)
                htmlContent += "<font color = " + accentColor + "><b>" + priceStatus + "</b></font>N/A";
            else {
                htmlContent += "<font color = " + accentColor + "><b>" + priceStatus + "</b></font>";
                htmlContent += NumberFormat.getCurrencyInstance().format(currentOffer.getPrice());

                if (isServicesOffer() || currentOffer.getCategoryId() == 420)
                    htmlContent += " " + getUnitLabel(currentOffer);
            }

            htmlContent += "<br>";
        }

        String categoryName = "Unknown";

        if (categoryIds.indexOf(currentOffer.getCategoryId()) >= 0)
            categoryName = categoryNames.get(categoryIds.indexOf(currentOffer.getCategoryId()));
        else if (currentOffer.getCategoryId() == 100) categoryName = "Seeking Services";
        else if (currentOffer.getCategoryId() == 200) categoryName = "Providing Services";
        else if (currentOffer.getCategoryId() == 300) categoryName = "Buying Goods";
        else if (currentOffer.getCategoryId() == 400) categoryName = "Selling Goods";
        else if (currentOffer.getCategoryId() == 450 && !AppHelper.isNullOrEmpty(currentOffer.getCustomCategory()))
            categoryName = currentOffer.getCustomCategory();

        htmlContent += "" + "<font color = " + accentColor + "><b>Category: </b></font>" + categoryName;
        currentOffer.getProvince();
        String location = AppHelper.reverseGeocodeShort(getApplicationContext(), currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue());
        htmlContent += "<br>" + "<font color = " + accentColor + "><b>Location: </b></font>" + location;

        String dateToDisplay = AppHelper.formatTimestamp(currentOffer.getCreationDate(), true, false);
        htmlContent += "<br>" + "<font color = " + accentColor + "><b>Creation date: </b></font>" + dateToDisplay;
        htmlContent += "<br><a href=\"" + getShareUrl() + "\">" + "See it on the web." + "</a>";

        if (currentOffer.getCategoryId() == 600)
            htmlContent += "<br>" + "<font color = " + accentColor + "><b># participants: </b></font>" + (participants == null ? 0 : participants.size());

        if (!isAffiliateUrl())
            htmlContent += "<br>" + "<font color = " + accentColor + "><b># viewed: </b></font>" + (currentOffer.getViewCount() == null ? 0 : currentOffer.getViewCount());
        String htmlContentForSeller = "";

        if (participants != null && participants.size() > 0) {
            for (int i2 = 0; i2 < participants.size(); i2++) {
                if (participants.get(i2).getKey().getId().equals(currentOffer.getCreatorId())) {
                    htmlContentForSeller = "" + "<font color = " + accentColor + "><b>Creator: </b></font>";
                    findViewById(R.id.creatorLinearLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.creatorName)).setText(participants.get(i2).getCreatorName());
                    String ratingText = "";
                    if (participants.get(i2).getNumRatings() != null && !participants.get(i2).getNumRatings().equals(0))
                        ratingText = "(" + participants.get(i2).getNumRatings() + " ratings)";
                    else ratingText = "(No ratings)";
                    saveOtherPerson(participants.get(i2));
                    TextView tv = (TextView) findViewById(R.id.numRatingsTextView);
                    tv.setText(Html.fromHtml(ratingText + "<br><font color = " + accentColor + ">Click here to see her/his profile." + "" + "</font>"));
                    AppHelper.showRating((RatingBar) findViewById(R.id.ratingBar1), participants.get(i2).getCumRatings() / participants.get(i2).getNumRatings());
                    AppHelper.loadProfileImage(participants.get(i2), (ImageView) findViewById(R.id.creatorImage));

                    if (!(currentOffer.getCreatorId() == -1L) && !currentUserId2.equals(currentOffer.getCreatorId()))
                        findViewById(R.id.contactLinearLayout).setVisibility(View.VISIBLE);
                    else findViewById(R.id.contactLinearLayout).setVisibility(View.GONE);

                    updateFabVisibility();
                    updateFollowButton();
                    break;
                }
            }
        }

        ((TextView) findViewById(R.id.descriptionLabel1)).setText(Html.fromHtml(descriptionHtml));
        ((TextView) findViewById(R.id.descriptionLabel2)).setText(Html.fromHtml(htmlContent));
        ((TextView) findViewById(R.id.descriptionLabel3)).setText(Html.fromHtml(htmlContentForSeller));

        if (htmlContentForSeller.isEmpty()) {
            findViewById(R.id.descriptionDivider3).setVisibility(View.GONE);
            findViewById(R.id.descriptionLabel3).setVisibility(View.GONE);
        } else {
            findViewById(R.id.descriptionDivider3).setVisibility(View.VISIBLE);
            findViewById(R.id.descriptionLabel3).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.descriptionLabel1)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.descriptionLabel2)).setMovementMethod(LinkMovementMethod.getInstance());

        updateBidsButton();

        if (needsPayment()) {
            Button bidButton = (Button) findViewById(R.id.bidButton);
            bidButton.setText("Buy");
        }
    }

    final UserProfile findOfferById(Long personId) {
        if (participants == null || personId == 0) return null;

        for (int i = 0; i < participants.size(); i++) {
            if (personId.equals(participants.get(i).getKey().getId())) {
                return participants.get(i);
            }
        }

        return null;
    }

    final void showSignInDialog(String customMsg) {
        String msg = customMsg;

        if (msg == null || msg.isEmpty()) {
            if (currentOffer.getCategoryId() == 600)
                msg = "Please sign in to join this group or event.  Would you like to sign in now?";
            else msg = "Please sign in to place a bid or buy an item.  Would you like to sign in now?";
        }

        new AlertDialog.Builder(hostActivity)
                .setTitle(R.string.warning)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        closeAndReturn();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // no-op

                    }
                }).show();
    }


    private String describeLocation(GeoPoint point) {
        return formatDistanceBetween(point, locationHelper.getGeoPoint());
    }

    public static Bitmap createMarkerIcon(String text,
                                          float textSize, int width, int height, int badgeColor, boolean lightTheme) {

        Paint tempPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tempPaint.setTextSize(textSize);

        tempPaint.setFakeBoldText(true);
        Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        tempPaint.setTypeface(tf);

        Paint paint = tempPaint;
        paint.setColor(badgeColor);   // text color
        paint.setTextAlign(Paint.Align.LEFT);
        paint.ascent();

        Bitmap image = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        // Shrink the text until it fits within 60% of the width
        while (paint.measureText(text) > (width * 0.6) && textSize > 10f) {
            textSize--;
            paint.setTextSize(textSize);
        }

        Rect textBounds = new Rect();
        tempPaint.getTextBounds(text, 0, text.length(), textBounds);

        Log.i("Rou", "fab paint.textSize=" + textSize);
        Log.i("Rou", "fab paint.measureText(text)=" + paint.measureText(text));
        Log.i("Rou", "fab paint.ascent()=" + paint.ascent());
        Log.i("Rou", "fab paint.descent()=" + paint.descent());

        Log.i("Rou", "fab paint.bounds=" + textBounds.width() + ", " + textBounds.height());

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.parseColor(lightTheme ? "#ffd4edfc" : "#DD07BAAD"));

        Canvas canvas = new Canvas(image);
        canvas.drawCircle(width / 2, height / 2, width / 2 - 1, bgPaint);

        canvas.drawText(text, width / 2 - paint.measureText(text) / 2, height / 2 + textBounds.height() / 3, paint);

        return image;
    }

    public static String formatDistanceBetween(GeoPoint point1, GeoPoint point2) {
        if (MyApplication.lastMessage.contains("US"))
            return String.format("%.1f", AppHelper.distanceMiles(point1, point2)) + " miles from here";
        else {
            double kilometers = AppHelper.distanceMiles(point1, point2) * 1.60934;
            return String.format("%.1f", kilometers) + " kilometers from here";
        }
    }

    public String getImageBase64(int i) {
        Log.i("Rou", "in getImageFromFile()");
        File file = new File(imagePath);
        Log.i("Rou", "Image exists: " + imagePath);

        file.setReadable(true, false);


        if (i >= MyApplication.bitmapList.size()) return "";


        Bitmap bm = MyApplication.bitmapList.get(i);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    public void hideKeyboard(EditText editText) {
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public void loadAd() {
        if (!MyApplication.debugMode)
            return;

        AdTargetingOptions adOptions = new AdTargetingOptions();
        adLayout.loadAd(adOptions);
    }

    boolean isGoodsOffer() {
        return currentOffer.getCategoryId() >= 300 && currentOffer.getCategoryId() < 500;
    }

    boolean isServicesOffer() {
        return currentOffer.getCategoryId() >= 100 && currentOffer.getCategoryId() < 300;
    }

    boolean isFreeOffer() {
        return currentOffer.getCategoryId() >= 200 && currentOffer.getCategoryId() < 300;
    }

    boolean isPromoted() {
        return currentOffer.getCategoryId() >= 100 && currentOffer.getCategoryId() < 200;
    }

    protected boolean isInWishlist()
    {
        if (needsUserInfo()) return false;
        if (currentOffer == null) return false;

        currentUser = AppHelper.loadAccountFromPrefs(prefs);
        return currentOffer.getKey() != null && currentUser.getWishlist() != null && currentUser.getWishlist().contains("," + currentOffer.getKey().getId());
    }
}
