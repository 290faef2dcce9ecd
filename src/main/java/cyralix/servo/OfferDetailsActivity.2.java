package cyralix.servo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.core.app.ActivityCompat;
import base.HostActivity;
import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import compat.PermissionHelper;
import cyralix.offeria.R;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import offers.Offer;
import app.model.UserProfile;
import tickets.TicketResponse;

public class OfferDetailsActivity extends HostActivity {

    public static Offer currentOffer;

    TextView hintText;

    TextView headerView;

    ListView listView;

    String draftTitle = "";
    private boolean editing;


    private boolean busy = false;

    List<UserProfile> participants = new ArrayList<UserProfile>();
    List<TicketResponse> photos = new ArrayList<TicketResponse>();
    private LocationProvider locationHelper = LocationProvider.getInstance();
    private UserProfile cachedParticipant = null;

    Long currentUserId2;
    UserProfile currentUser = null;

    ImageView[] photoViews;
    List<View> photoContainers;


    float amountDue;
    Activity hostActivity;
    Dialog dialog = null;


    final void launchCamera(Bitmap photo, boolean singlePhoto) {
        if (PermissionHelper.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                PermissionHelper.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            File dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Makes the pictures directory readable and writable by everyone, not only the owner.
            // This runs before the check that the directory exists.
            dirPath.setWritable(true, false);
            dirPath.setReadable(true, false);

            // Create the storage directory if it does not exist
            if (!dirPath.exists()) {

                if (!dirPath.mkdirs()) {
                    Log.d("MyCameraApp", "failed to create directory");
                    new AlertDialog.Builder(hostActivity).setTitle("Error").setMessage("Unable to save image!")

                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                    return;
                }
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "servo_" + timeStamp + ".jpg" ;
            imagePath = dirPath.getPath() + File.separator + imageFileName;
            Log.i("Rou", "Saving image: " + imagePath);
            File file = new File(imagePath);

            Uri outputFileUri = Uri.fromFile(file);

            Intent intent = new Intent(this, CustomCameraSeriesActivity.class);
            intent.putExtra("imageUri", outputFileUri);

            // Offer type 500 allows 1 photo and every other type allows 5, less those already
            // attached: 5 minus 2 leaves 3. The value can reach zero or below and is passed on
            // unchanged.
            int maxPhotos = currentOffer.getOfferType().intValue() == 500 ? 1 : 5;
            if (photos != null) {
                maxPhotos -= photos.size();
            }
            intent.putExtra("maxAllowedPhotos", singlePhoto ? 1 : maxPhotos);

            refreshPhotos();

            // With no bitmap the camera screen is opened. With a bitmap, it is written straight to
            // the chosen path instead, and write errors are only printed.
            if (photo == null) {
                startActivityForResult(intent, 100);
            } else {
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Both permissions are requested together, and the camera is not opened on this call.
            // singlePhoto is kept in editing.
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 220);

            this.editing = singlePhoto;

        }
    }


    String imagePath = "";

    /**
     * Clears the app-wide bitmap list and shows only the first, empty slot with its delete button
     * hidden. photoViews, photoContainers and dialog must already be set.
     */
    private void refreshPhotos() {
        MyApplication.photoBitmaps.clear();

        photoViews[0].setImageResource(R.drawable.ic_offeria_new);
        photoContainers.get(0).findViewById(R.id.deleteButton1).setVisibility(View.GONE);
        photoContainers.get(0).setVisibility(View.VISIBLE);

        for (int i = 1; i < photoContainers.size(); i++) {
            photoContainers.get(i).setVisibility(View.GONE);
        }

        ScrollView parentScrollView = (ScrollView) dialog.findViewById(R.id.scrollView1);
        if (parentScrollView != null) {
            parentScrollView.scrollTo(0, 0);
        }
    }



    float scaleFactor = 1.0f;

    float previousScale = 1.0f;
    @SuppressLint("NewApi")
    final float rotationFromGesture(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        float angle1 = (float) Math.atan2((y1 - y2), (x1 - x2));
        float angle2 = (float) Math.atan2((y3 - y4), (x3 - x4));

        //Scale factor
        float scale = (float) Math.sqrt((Math.pow(x3 - x4, 2) + Math.pow(y3 - y4, 2)) / (Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)));
        // The ratio is NaN only when both segments have zero length (0/0), and then it is treated
        // as no change.
        if (Float.isNaN(scale))
            scale = 1.0f;
        // Scale changes add to previousScale rather than multiply it: 1.5 plus a ratio of 1.2
        // gives 1.7.
        scaleFactor = previousScale + scale - 1.0f;

        //Rotation factor
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        // Folds the angle into the range -180 to 180, so 270 becomes -90.
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;

        return angle;
    }

    /**
     * Measures the diagonal of the bounds, from southwest to northeast, in meters. The test is
     * strictly less than.
     */
    private boolean isWithinDistance(com.amazon.geo.mapsv2.model.LatLngBounds bounds, int distanceMeters) {
        float[] result = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < distanceMeters;
    }

    final boolean isReviewNeeded() {

        if (participants == null) {
            return false;
        }


        // Only offer types below 500 with a loaded account can need a review. Any other case
        // returns false.
        if (currentOffer.getOfferType().intValue() < 500 && isAccountLoaded()) {
            UserProfile myAccount = findOfferById(currentUserId2);
            if (!currentUserId2.equals(currentOffer.getCreatorId())) {

                Log.i("Rou", "reviewIsNeededByMe myAccount.getDateLeftReview()=" + myAccount.getDateLeftReview());
                // A non-creator needs to review when selected and when no review date is set,
                // either null or 0.
                if (myAccount.getSelected() && (myAccount.getDateLeftReview() == null || myAccount.getDateLeftReview() == 0l)) {
                    return true;
                }
            } else {
                // The creator needs to review when any selected participant has a null or empty
                // review.
                for (int i = 0; i < participants.size(); i++) {
                    if (participants.get(i).getSelected() != null && participants.get(i).getSelected() && (participants.get(i).getReview() == null || participants.get(i).getReview().isEmpty())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean isWithinDistance2(com.google.android.gms.maps.model.LatLngBounds bounds, int distanceMeters) {
        float[] result = new float[1];
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, result);
        return result[0] < distanceMeters;
    }




    int photoCount = 0;

    boolean bidsShown = false;


    /**
     * Rotates every shared bitmap by angle and replaces it with a new one. photoCount adds up the
     * angles.
     */
    final void rotatePhotos(int angle, ImageView[] photoViews) {
        photoCount += angle;
        bidsShown = true;


        for (int i = 0; i < MyApplication.photoBitmaps.size(); i++) {
            Bitmap bitmap = MyApplication.photoBitmaps.get(i);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            MyApplication.photoBitmaps.set(i, rotatedBitmap);

            // The bound is the field's length, not the parameter's. The list entry at that index
            // has already been rotated before the loop stops.
            if (i >= this.photoViews.length) {
                break;
            }

            setPhotoBitmap(photoViews[i], rotatedBitmap);
        }
    }

    private boolean isMapsRuntimeAvailable() {
        int isAmazonMapsRuntimeAvailable = AmazonMapsRuntimeUtil
                .isAmazonMapsRuntimeAvailable(this);
        // Returns true only when the status is 0.
        return isAmazonMapsRuntimeAvailable == 0;
    }


    private void tintButton(androidx.appcompat.widget.k_2 button, boolean style) {
        // All four entries share one color, so the tint is the same in every state: red when style
        // is true, black otherwise.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled}, // enabled
                new int[]{-android.R.attr.state_enabled}, // disabled
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_pressed}  // pressed
        };

        int[] colors = new int[]{
                Color.RED,
                Color.RED,
                Color.RED,
                Color.RED
        };

        if (!style) {
            colors = new int[]{
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK,
                    Color.BLACK
            };
        }

        button.setSupportBackgroundTintList(new ColorStateList(states, colors));

    }


    final void setPhotoBitmap(ImageView convertView, Bitmap photoBitmap) {
        if (photoBitmap == null || convertView == null) {
            Log.e("Rou", "Bitmap is null.");
            return;
        }

        final ImageView view = convertView;
        final Bitmap photo = photoBitmap;

        view.setImageBitmap(photo);

        ViewTreeObserver observer = convertView.getViewTreeObserver();
        if (observer.isAlive()) {

            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    try {
                        // The listener removes itself first so the scaling runs only once. The
                        // older method name is the fallback on platforms that lack the new one.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (NoSuchMethodError method) {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    LinearLayout activityLayout = (LinearLayout) dialog.findViewById(R.id.elel1);
                    int containerWidth = activityLayout.getWidth();

                    // Scales to the width of the container and keeps the aspect ratio: a 2160x1440
                    // photo in a 1080-wide container becomes 1080x720.
                    double scaleFactor = 1.0 * containerWidth / photo.getWidth();
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(photo, (int) (scaleFactor * photo.getWidth()), (int) (scaleFactor * photo.getHeight()), true);

                    view.setImageBitmap(scaledBitmap);

                }
            });
        }
    }



    final void contactParticipant(final UserProfile participant) {
        if (needsUserInfo()) {
            showSignInDialog("Please sign in to contact other Offeria members.  Would you like to sign in now?");
            return;
        } else if (draftTitle.isEmpty()) {
            showAlert(getString(R.string.warning), "Please set your profile name in order to contact other Offeria members.");
            return;
        } else if (currentOffer.getOfferType().intValue() == 600 & !isAccountLoaded() && !participant.getKey().getId().equals(currentOffer.getCreatorId())) {
            showAlert(getString(R.string.warning), "Please join the group or event first to contact the other participants.");
            return;
        } else if (!MainActivity.checkLocationForPosting(hostActivity, this.locationHelper, currentOffer.getOfferType().intValue() == 600)) {
            return;
        }

        if (isTooFarAway(participant)) {
            return;
        }

        // The choice dialog appears only when the participant accepts SMS and has a phone number.
        // Otherwise the message dialog opens directly.
        if (participant.getSendSms() && !AppHelper.isNullOrEmpty(participant.getPhone())) {
            final AlertDialog dialog1 = new AlertDialog.Builder(hostActivity)
                    .setTitle("Contact Participant")
                    .setMessage("How would you like to contact " + participant.getCreatorName() + "?").create();

            View contactView = getLayoutInflater().inflate(R.layout.alert_dialog, null);

            Button emailBtn = (Button) contactView.findViewById(R.id.button1);
            emailBtn.setText("Via Email");

            // Only the button label changes when both users have registration ids. The action is
            // the same either way.
            if (currentUser.getRegId() != null && !currentUser.getRegId().isEmpty() &&
                    participant.getRegId() != null && !participant.getRegId().isEmpty()) {
                emailBtn.setText("Via Instant Message");
            }

            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMessageDialog(participant);
                    dialog1.dismiss();
                }
            });

            Button smsButton = (Button) contactView.findViewById(R.id.button2);
            smsButton.setText("Via SMS");

            smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    smsIntent.setType("vnd.android-dir/mms-sms");
                    smsIntent.putExtra("address", participant.getPhone());
                    // The text mentions the offer only when the participant is its creator.
                    if (currentOffer.getCreatorId().equals(participant.getKey().getId())) {
                        smsIntent.putExtra("sms_body", "Hi, regarding your " + (currentOffer.getOfferType().intValue() == 600 ? "group or event" : "offer") + " on " + MyApplication.currentTag + ": " + currentOffer.getTitle() + " ");
                    } else {
                        smsIntent.putExtra("sms_body", "Hi " + participant.getCreatorName() + ", ");
                    }
                    try {
                        startActivity(smsIntent);

                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(hostActivity,
                                "There are no SMS clients installed.", Toast.LENGTH_LONG).show();
                    }

                    dialog1.dismiss();

                }
            });

            Button callButton = (Button) contactView.findViewById(R.id.button3);
            callButton.setText("Call Them");

            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uri = "tel:" + participant.getPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        Toast.makeText(hostActivity, "There are no phone clients installed.", Toast.LENGTH_LONG).show();
                    }
                    dialog1.dismiss();
                }
            });

            Button cancelButton = (Button) contactView.findViewById(R.id.button4);
            cancelButton.setText("Cancel");

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                }
            });

            dialog1.setView(contactView);
            dialog1.show();

        } else {
            showMessageDialog(participant);
        }
    }



    /**
     * Builds HTML in stages. URL and email words, then 16-digit IDs, are swapped for numbered
     * placeholder tokens so the phone pattern cannot match digits inside them. Phone numbers are
     * wrapped in place, and the tokens are expanded back into anchors last, with index i matching
     * position i in linkTags.
     */
    public static String linkify(String text) {
        List<String> linkTags = new ArrayList<String>();

        String newText = linkifyWords(text, linkTags);
        Pattern p = Pattern.compile("OfferiaID:([0-9]{16})");
        Matcher m = p.matcher(newText);
        String offeriaId;
        while (m.find()) {
            offeriaId = m.group();
            String id = offeriaId.replaceAll("[^\\d]", "");
            Log.i("Rou", "Converted offeriaId: " + offeriaId + " --> " + id);

            String url = "https://app.example/offeria.html?id=" + id;
            // Every copy of the same ID goes into one token, and the matcher is rebuilt because
            // the text has changed. The token's short number cannot form a new 16-digit match, so
            // the loop ends.
            newText = newText.replaceAll(offeriaId, "JORDANURLTAG" + linkTags.size() + " ");
            linkTags.add("<a href=\"" + url + "\">" + offeriaId + "</a>");
            m = p.matcher(newText);
        }

        // Matches a 10-digit number with an optional 001, 1, +1 or +44 prefix, optional brackets
        // round the first three digits, and dashes, dots or spaces between groups. For example
        // "(555) 123-4567" becomes the link target tel:5551234567 and keeps its original text. The
        // lookbehind skips numbers that come right after a digit, a plus sign or a colon, which
        // includes the one inside an existing href.
        Pattern p0 = Pattern.compile("(?<![+:\\d])(001)?(1)?(\\+1)?(\\+44)?\\(?([0-9]{3})\\)?[-.\\s]*([0-9]{3})[-.\\s]*([0-9]{4})(?![0-9]*</a>)");
        m = p0.matcher(newText);
        String phone;

        while (m.find()) {
            phone = m.group();
            String id = phone.replaceAll("[^\\d]", "");
            Log.i("Rou", "Converted phone: " + phone + " --> " + id);
            // The matched text is reused as a regex in replaceAll, so brackets and plus signs are
            // escaped first.
            phone = phone.replace("(", "\\(").replace(")", "\\)").replace("+", "\\+");
            // The lookarounds skip digits that follow a plus sign, a digit or a colon, or that
            // already end just before an anchor's closing tag. Once a number is wrapped, the outer
            // pattern no longer matches it, so the loop ends when every number is linked.
            newText = newText.replaceAll("(?<![+0-9:])" + phone + "(?!</a>)", "<a href=\"tel:" + id + "\">" + m.group() + "</a>");

            m = p0.matcher(newText);
        }

        for (int i = 0; i < linkTags.size(); i++) {
            newText = newText.replace("JORDANURLTAG" + i, linkTags.get(i));
        }

        return newText;
    }

    SharedPreferences preferences;

    @SuppressLint("NewApi")
    private void updateFollowButton() {
        currentUser = AppHelper.loadAccountFromPrefs(preferences);

        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);

        // Subscriptions are stored as one string, and membership is a substring test for a comma
        // followed by the creator id. currentUser is reloaded from preferences on every call.
        if (currentUser.getSubscribedPeople() != null && currentUser.getSubscribedPeople().contains("," + currentOffer.getCreatorId())) {
            toggleButton.setChecked(true);
            toggleButton.setText("Unfollow");
            toggleButton.setBackgroundResource(R.drawable.border_following);
            toggleButton.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            toggleButton.setChecked(false);
            toggleButton.setText("Follow");
            toggleButton.setBackgroundResource(R.drawable.border);
            toggleButton.setTextColor(Color.parseColor("#07BAAD"));
        }
    }

    private static String linkifyWords(String txt, List<String> linkTags) {
        // Splitting on runs of whitespace turns every gap into a single space, and the result
        // always ends with a trailing space. Text with leading whitespace yields an empty first
        // word.
        String[] words = txt.split("\\s+");
        String newText = "";

        for (String word : words) {
            String input = word.toLowerCase().replace("(", "").replace(")", "");
            try {
                // Drops one trailing period so a URL at the end of a sentence still parses. On an
                // empty word substring throws, and the catch ignores it.
                if (input.substring(input.length() - 1).equals(".")) {
                    input = input.substring(0, input.length() - 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String prefix = "";

                if (!input.isEmpty() && input.startsWith("www")) {
                    prefix = "http://";
                } else if (!input.isEmpty() && input.contains(".com") && !input.contains("http") && !input.contains("@")) {
                    prefix = "http://www.";
                }

                URL url1 = new URL(prefix + input);
                newText += "JORDANURLTAG" + linkTags.size() + " ";
                linkTags.add("<a href=\"" + TextUtils.htmlEncode(url1.toString()) + "\">" + TextUtils.htmlEncode(word) + "</a>");
                Log.i("Rou", "Converted url: <a href=\"" + url1 + "\">" + word + "</a> ");
            } catch (Exception e) {

                //Try an email address

                if (AppHelper.isValidEmail(input)) {
                    newText += "JORDANURLTAG" + linkTags.size() + " ";
                    linkTags.add("<a href=\"mailto:" + TextUtils.htmlEncode(input) + "\">" + TextUtils.htmlEncode(word) + "</a>");
                    Log.i("Rou", "Converted email: " + word + " ");
                } else {
                    // Words that are not links are HTML-encoded, because the whole result is
                    // treated as markup.
                    newText += TextUtils.htmlEncode(word) + " ";
                }
            }
        }

        return newText;
    }


    private void updatePhotoList() {
        if (photos != null && photos.size() >= 1) {
                currentOffer.setHasPhotos(true);

                // A cache entry that is missing or null is removed together with its pending mark.
                if (currentOffer.getKey()!=null && MyApplication.bitmapCacheById.get(currentOffer.getKey().getId())==null) {
                    MyApplication.bitmapCacheById.remove(currentOffer.getKey().getId());
                    MyApplication.pendingIds.remove(currentOffer.getKey().getId());
                }

                ScrollView scrollView2 = (ScrollView) findViewById(R.id.scrollView1);
                scrollView2.setEnabled(false);

                hintText.setText(photos.size() + " image(s):");
                hintText.setVisibility(View.VISIBLE);
                listView.setFocusable(false);


                /*Calculate view height*/
                ListAdapter listAdapter = createTicketAdapter(photos);
                listView.setAdapter(listAdapter);
                View listItem = null;


                int totalHeight = 0;
                int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // The last view is passed back as convertView, so one view is reused to
                    // measure every row.
                    listItem = listAdapter.getView(i, listItem, listView);

                    if (i == 0) {
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }

                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    totalHeight += listItem.getMeasuredHeight();

                    // badgeCount ends up as the height of the last row whose negated id is not in
                    // the cache.
                    if (!MyApplication.bitmapCacheById.containsKey(photos.get(i).getKey().getId() * -1L)) {
                        MyApplication.badgeCount = listItem.getMeasuredHeight();
                    }
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                // A ListView inside a ScrollView is sized to fit all its rows, so it never scrolls
                // on its own. Row heights are summed, then one divider per row plus one is added:
                // 3 rows of 200 with a divider of 2 give 608.
                totalHeight += listView.getDividerHeight() * (listAdapter.getCount() + 1);
                params.height = totalHeight;
                MyApplication.retryCount = totalHeight;
                Log.i("Rou", "Initial totalHeight=" + totalHeight);
                Log.i("Rou", "DividerHeight()=" + listView.getDividerHeight());

                listView.setLayoutParams(params);

                scrollView2.setEnabled(true);

        } else {
            // No photos leaves photos as null rather than an empty list, and the list is shrunk to
            // one divider's height.
            photos = null;
            hintText.setText(R.string.noRecommendations);
            hintText.setVisibility(View.VISIBLE);
            currentOffer.setHasPhotos(false);
            listView.setAdapter(null);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = listView.getDividerHeight();
            listView.setLayoutParams(params);
        }
    }
}
