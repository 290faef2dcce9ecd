package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import base.HostActivity;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import compat.Permissions;
import cyralix.offeria.R;
import java.util.ArrayList;
import java.util.List;
import mapmodel.DistanceItem;
import mapmodel.MarkerIcons;
import mapmodel.MarkerSettings;
import maps.CameraUpdates;
import maps.GoogleMapWrapper;
import maps.ImageManager;
import offers.Offer;
import app.model.UserProfile;

/**
 * Detail screen for the offer in the static currentOffer, with a map of its participants and a
 * bids or participants toggle.
 */
public class OfferDetailsActivity extends HostActivity {
    public static Offer currentOffer;

    private AmazonMap amazonMap;
    private ImageManager googleMapFragment;

    SharedPreferences prefs;
    ListView listView;
    Dialog dialog = null;
    Activity hostActivity;
    private boolean active = false;

    TextView headerView;
    TextView titleText;
    TextView hintText;

    List<UserProfile> participants = new ArrayList<>();
    /**
     * Filled by setupMap in participants order; null until then.
     */
    private List<Marker> amazonMarkers = null;
    private List<DistanceItem> googleMarkers = null;

    private GoogleMapWrapper googleMap;
    private LocationHelper locationHelper = LocationHelper.getInstance();

    /**
     * Fallback map center until setupMap replaces it.
     */
    private LatLng amazonCenter = new LatLng(39.233956, -77.484703);
    private com.google.android.gms.maps.model.LatLng googleCenter = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
    private int defaultZoom = 12;

    /**
     * The marker whose info window is open; null when none is.
     */
    private Marker selectedAmazonMarker = null;
    private DistanceItem selectedGoogleMarker = null;

    /**
     * Configures whichever map is available, Amazon first and Google otherwise. With neither, only
     * the radio group and the map size are touched. Any exception is logged and ends setup at that
     * point.
     */
    private void setupMap() {
        try {
            final RadioGroup viewsGroup = (RadioGroup) findViewById(R.id.rg_views);
            viewsGroup.setVisibility(View.VISIBLE);
            Log.i("Rou", "Amazon maps doEventsMapStuff: " + (amazonMap != null));

            if (amazonMap != null) {   //Amazon
                amazonMap.setMapType(1);
                amazonMap.getUiSettings().setCompassEnabled(true);
                amazonMap.getUiSettings().setScrollGesturesEnabled(true);
                amazonMap.getUiSettings().setTiltGesturesEnabled(false);
                amazonMap.getUiSettings().setZoomGesturesEnabled(true);
                amazonMap.getUiSettings().setMapToolbarEnabled(true);
                amazonMap.getUiSettings().setRotateGesturesEnabled(false);
                amazonMap.getUiSettings().setZoomControlsEnabled(true);
                amazonMap.setTrafficEnabled(false);

                // Without fine location permission, a request with code 221 is sent and
                // my-location stays off. It is enabled only when setupMap runs with the permission
                // already granted.
                if (Permissions.checkSelf(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
                else {
                    try {
                        amazonMap.setMyLocationEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                viewsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if (checkedId == R.id.rb_normal) {
                            amazonMap.setMapType(1);
                        } else if (checkedId == R.id.rb_satellite) {
                            amazonMap.setMapType(4);
                        }
                    }
                });

                // Centers on the offer when one is set, otherwise on the current location.
                // Coordinates pass through float, which keeps about seven significant digits.
                if (currentOffer != null)
                    amazonCenter = new LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue());
                else
                    amazonCenter = new LatLng(locationHelper.getLocation().getLatitude(), locationHelper.getPosition().getLongitude().floatValue());

                com.amazon.geo.mapsv2.model.LatLngBounds.Builder builder = new com.amazon.geo.mapsv2.model.LatLngBounds.Builder();
                if (!hasPhotosToUpload()) {
                    for (int i = 0; i < participants.size(); i++) {
                        builder.include(new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
                    }
                }

                //Always include the current location
                builder.include(new LatLng(locationHelper.getLocation().getLatitude(), locationHelper.getPosition().getLongitude().floatValue()));

                com.amazon.geo.mapsv2.model.LatLngBounds bounds = builder.build();

                try {
                    // A spread within 1600, as measured by isWithinDistance, is shown at
                    // defaultZoom around the center, so a single point or a tight cluster is not
                    // zoomed all the way in. Wider spreads are fitted with 100 px of padding.
                    // newLatLngBounds fails if the map has not been laid out yet, hence the try.
                    if (isWithinDistance(bounds, 1600))
                        amazonMap.moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), defaultZoom));
                    else
                        amazonMap.moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngBounds(bounds, 100));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                amazonMap.setOnCameraChangeListener(new AmazonMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(final com.amazon.geo.mapsv2.model.CameraPosition cameraPosition) {
                    }
                });

                // ---------------------------- Amazon MAP MARKERS ----------------------------

                amazonMarkers = new ArrayList<Marker>();
                for (int i = 0; i < participants.size(); i++) {
                    LatLng point = new LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.deliverer);
                    Bitmap smallMarker = Bitmap.createScaledBitmap(icon, 65, 169, false);

                    // The second icon() call replaces the first, so only the scaled bitmap is
                    // used. The snippet becomes the label of the info window button.
                    com.amazon.geo.mapsv2.model.MarkerOptions tempOptions = new com.amazon.geo.mapsv2.model.MarkerOptions().position(point).title(buildInfoText(participants.get(i)))
                            .icon(com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.defaultMarker(180.0f)).snippet("Click here to contact this participant")
                            .icon(com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.fromBitmap(smallMarker));

                    // Markers are added only when no photos are pending upload, and in
                    // participants order, so a marker's index in amazonMarkers is the index of its
                    // participant. With photos pending, the list stays empty.
                    if (!hasPhotosToUpload()) {
                        com.amazon.geo.mapsv2.model.Marker marker = amazonMap.addMarker(tempOptions);
                        amazonMarkers.add(marker);
                    }
                }

                amazonMap.setInfoWindowAdapter(new AmazonMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker marker) {
                        // Returning null keeps the default window frame and asks getInfoContents
                        // for the inner view.
                        return null;
                    }

                    @Override
                    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {
                        LayoutInflater infalter = LayoutInflater.from(hostActivity);
                        View view = infalter.inflate(R.layout.info_window_layout, null);

                        // The marker's index doubles as the participant index. This holds only
                        // because markers were added in participants order with none skipped.
                        int position = indexOfMarker(marker);

                        TextView title = (TextView) view.findViewById(R.id.title);
                        title.setTextColor(0xFF000000);

                        if (position < participants.size()) {
                            title.setText(Html.fromHtml(buildInfoText(participants.get(position))));
                            Utils.loadProfileImage(participants.get(position), (ImageView) view.findViewById(R.id.eventParticipantImage));
                        } else {
                            Toast.makeText(hostActivity, "Participant not found!  Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }

                        Button button = ((Button) view.findViewById(R.id.snippet));
                        button.setText(marker.getSnippet());

                        return view;
                    }
                });

                amazonMap.setOnInfoWindowClickListener(new AmazonMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(com.amazon.geo.mapsv2.model.Marker marker) {
                        // Contacting a participant needs user info first; without it, the sign-in
                        // dialog opens instead.
                        if (needsUserInfo()) {
                            showSignInDialog("");
                            return;
                        }

                        try {
                            int position = indexOfMarker(marker);
                            if (position < participants.size()) {
                                contactParticipant(participants.get(position));
                            } else
                                Toast.makeText(hostActivity, "Participant not found!  Please try again later.",
                                        Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(hostActivity, "An error has occurred.  Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Tapping the selected marker again closes its window and clears the selection,
                // while tapping another marker moves the selection. Returning true consumes the
                // tap, so the map's default handling does not also run.
                amazonMap.setOnMarkerClickListener(new AmazonMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.amazon.geo.mapsv2.model.Marker marker) {
                        if (marker == null)
                            return true;

                        if (selectedAmazonMarker != null) {
                            selectedAmazonMarker.hideInfoWindow();
                            if (selectedAmazonMarker.equals(marker)) {
                                selectedAmazonMarker = null;
                                return true;
                            }
                        }
                        marker.showInfoWindow();

                        selectedAmazonMarker = marker;
                        return true;
                    }
                });
            } else if (googleMap != null) { //Google
                // Clearing first keeps repeated setup calls from stacking duplicate markers on the
                // Google map.
                googleMap.clear();
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.setTrafficEnabled(false);

                if (Permissions.checkSelf(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
                else
                    googleMap.setMyLocationEnabled(true);

                viewsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        if (checkedId == R.id.rb_normal) {
                            googleMap.setMapType(1);
                        } else if (checkedId == R.id.rb_satellite) {
                            googleMap.setMapType(4);
                        }
                    }
                });

                if (currentOffer != null)
                    googleCenter = new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue());
                else
                    googleCenter = new com.google.android.gms.maps.model.LatLng(locationHelper.getLocation().getLatitude(), locationHelper.getPosition().getLongitude().floatValue());

                com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                if (!hasPhotosToUpload()) {
                    for (int i = 0; i < participants.size(); i++) {
                        builder.include(new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue()));
                    }
                }

                //Always include the current location
                builder.include(new com.google.android.gms.maps.model.LatLng(locationHelper.getLocation().getLatitude(), locationHelper.getPosition().getLongitude().floatValue()));

                com.google.android.gms.maps.model.LatLngBounds bounds = builder.build();

                // There is no local try here, so a failure in moveCamera goes to the outer catch
                // and skips all marker and listener setup below for the Google map.
                if (isWithinDistance2(bounds, 1600))
                    googleMap.moveCamera(CameraUpdates.newLatLngZoom(bounds.getCenter(), defaultZoom));
                else
                    googleMap.moveCamera(CameraUpdates.newLatLngBounds(bounds, 100));

                googleMap.setOnCameraChangeListener(new GoogleMapWrapper.CameraChangeListener() {
                    @Override
                    public void onCameraChange(final com.google.android.gms.maps.model.CameraPosition cameraPosition) {
                    }
                });

                // ---------------------------- MAP MARKERS ----------------------------

                googleMarkers = new ArrayList<DistanceItem>();
                for (int i = 0; i < participants.size(); i++) {
                    com.google.android.gms.maps.model.LatLng point = new com.google.android.gms.maps.model.LatLng(participants.get(i).getLatitude().floatValue(), participants.get(i).getLongitude().floatValue());

                    Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.deliverer);
                    Bitmap smallMarker = Bitmap.createScaledBitmap(icon, 65, 169, false);

                    MarkerSettings tempOptions = new MarkerSettings().position(point).title(buildInfoText(participants.get(i)))
                            .icon(MarkerIcons.defaultMarker(180.0f)).snippet("Click here to contact this participant")
                            .icon(MarkerIcons.fromBitmap(smallMarker));

                    if (!hasPhotosToUpload()) {
                        DistanceItem marker = googleMap.addMarker(tempOptions);
                        googleMarkers.add(marker);
                    }
                }

                googleMap.setInfoWindowAdapter(new GoogleMapWrapper.InfoWindowProvider() {
                    @Override
                    public View getInfoWindow(DistanceItem marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(DistanceItem marker) {
                        LayoutInflater infalter = LayoutInflater.from(hostActivity);
                        View view = infalter.inflate(R.layout.info_window_layout, null);

                        // The item's index doubles as the participant index, because markers were
                        // added in participants order.
                        int position = indexOfItem(marker);

                        TextView title = (TextView) view.findViewById(R.id.title);
                        title.setTextColor(0xFF000000);

                        if (position < participants.size()) {
                            title.setText(Html.fromHtml(buildInfoText(participants.get(position))));
                            Utils.loadProfileImage(participants.get(position), (ImageView) view.findViewById(R.id.eventParticipantImage));
                        } else {
                            Toast.makeText(hostActivity, "Participant not found!  Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }

                        Button button = ((Button) view.findViewById(R.id.snippet));
                        button.setText(marker.getSnippet());

                        return view;
                    }
                });

                googleMap.setOnInfoWindowClickListener(new GoogleMapWrapper.InfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(final DistanceItem marker) {
                        if (needsUserInfo()) {
                            showSignInDialog("");
                            return;
                        }

                        try {
                            int position = indexOfItem(marker);
                            if (position < participants.size()) {
                                contactParticipant(participants.get(position));
                            } else
                                Toast.makeText(hostActivity, "Participant not found!  Please try again later.",
                                        Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(hostActivity, "An error has occurred.  Please try again later.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // Same toggle as the Amazon map: a second tap on the selected item closes its
                // window, and true consumes the tap.
                googleMap.setOnMarkerClickListener(new GoogleMapWrapper.MarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(DistanceItem marker) {
                        if (marker == null)
                            return true;

                        if (selectedGoogleMarker != null) {
                            selectedGoogleMarker.hideInfoWindow();
                            if (selectedGoogleMarker.equals(marker)) {
                                selectedGoogleMarker = null;
                                return true;
                            }
                        }

                        marker.showInfoWindow();

                        selectedGoogleMarker = marker;
                        return true;
                    }
                });
            }

            // The map view is resized to 1.2 times its width; for example, a measured width of 900
            // px gives a height of 1080 px. The width check skips the change while the view has
            // not been measured yet and reports 0.
            ViewGroup.LayoutParams params = googleMapFragment.getView().getLayoutParams();
            Log.i("Rou", "Map size: " + params.width + " " + params.height + " " + googleMapFragment.getView().getMeasuredWidth());
            params.width = googleMapFragment.getView().getMeasuredWidth();
            params.height = (int) (params.width * 1.2);
            if (params.width > 100)
                googleMapFragment.getView().setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Long currentUserId2;
    UserProfile currentUser = null;

    /**
     * Sets the label and visibility of the bids button from the offer category, the user's role
     * and whether the list elel1 is showing. Category 500 and affiliate offers never show the
     * button, and category 600 toggles a participants list.
     */
    private void updateBidsButton() {
        Button bidsHide = (Button) findViewById(R.id.showHideBidsButton);

        boolean showBids = findViewById(R.id.elel1).getVisibility() == View.VISIBLE ? true : false;

        if (currentOffer.getCategoryId().intValue() == 500 || isAffiliateUrl())
            bidsHide.setVisibility(View.GONE);
        else if (currentOffer.getCategoryId().intValue() == 600) {
            if (showBids)
                bidsHide.setText("Hide Participants' List");
            else
                bidsHide.setText("Show Participants' List");
        } else {
            // Visibility is only raised here, never lowered. Outside this case the button keeps
            // its current visibility.
            if (currentOffer.getCategoryId().intValue() < 500 && isAccountLoaded())
                bidsHide.setVisibility(View.VISIBLE);
            if (showBids)
                bidsHide.setText("Hide Bids");
            else
                bidsHide.setText("Show Bids");
            // When a review is pending, the button hides while the list is open and is otherwise
            // enlarged to prompt the review.
            if (isReviewNeeded()) {
                if (showBids)
                    bidsHide.setVisibility(View.GONE);
                else {
                    bidsHide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                    // setTextAppearance(int) exists only from API 23, so older versions need the
                    // Context overload.
                    if (Build.VERSION.SDK_INT < 23)
                        bidsHide.setTextAppearance(bidsHide.getContext(), android.R.style.TextAppearance_Large);
                    else
                        bidsHide.setTextAppearance(android.R.style.TextAppearance_Large);

                    if (!hasQuantity())
                        bidsHide.setText("See Bids & Leave Review");
                    else
                        bidsHide.setText("See Orders & Leave Review");
                }
            } else if (hasQuantity()) {
                // The offer owner toggles the buyers list. Another user with a loaded account sees
                // only their own order, and the button hides once that is open.
                if (currentUserId2.equals(currentOffer.getUserId())) {
                    bidsHide.setVisibility(View.VISIBLE);
                    if (showBids) {
                        bidsHide.setText("Hide Buyers");
                    } else
                        bidsHide.setText("Show Buyers");
                } else if (isAccountLoaded()) {
                    bidsHide.setVisibility(View.VISIBLE);
                    if (isReviewNeeded()) {
                        if (showBids)
                            bidsHide.setVisibility(View.GONE);
                        else
                            bidsHide.setText("Leave Review");
                    } else if (showBids)
                        bidsHide.setVisibility(View.GONE);
                    else
                        bidsHide.setText("Show My Order");
                } else
                    bidsHide.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The wishlist is a string of item ids, each preceded by a comma, such as ",12,57". Toggling
     * 57 gives ",12", and toggling 9 gives ",12,57,9".
     */
    private void toggleWishlist() {
        // Reloaded from prefs so the toggle starts from the stored account rather than the field's
        // previous value.
        currentUser = Utils.loadAccountFromPrefs(prefs);

        if (currentUser.getWishlist() != null && currentUser.getWishlist().contains("," + this.currentOffer.getItem().getId())) {
            currentUser.setWishlist(currentUser.getWishlist().replace("," + currentOffer.getItem().getId(), ""));
            Toast.makeText(this, "Offer removed from your wishlist.", Toast.LENGTH_SHORT).show();
        } else {
            // A missing wishlist starts out empty
            if (currentUser.getWishlist() == null)
                currentUser.setWishlist("");
            currentUser.setWishlist(currentUser.getWishlist().replace("," + currentOffer.getItem().getId(), ""));
            currentUser.setWishlist(currentUser.getWishlist() + "," + currentOffer.getItem().getId());
            Toast.makeText(this, "Offer added to your wishlist.", Toast.LENGTH_SHORT).show();
        }

        // The account is stored in prefs and passed to saveAccount before the details are redrawn.
        Utils.saveAccountToPrefs(prefs, currentUser);
        Utils.saveAccount(currentUser, hostActivity.getApplicationContext());

        updateDetails();
    }
}
