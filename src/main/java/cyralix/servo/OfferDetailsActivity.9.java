package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapFragment;
import com.amazon.geo.mapsv2.OnMapReadyCallback;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.CircleOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import app.model.UserProfile;
import cyralix.offeria.R;
import offer.Offer;
import ticket.TicketResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfferDetailsActivity extends d.d_2 {

    Dialog dialog = null;
    public static Offer currentOffer;
    private boolean busy = false;

    List<UserProfile> participants = new ArrayList<>();
    ListView participantList;
    ListView listView;
    TextView titleText;
    TextView headerView;
    TextView hintText;
    TextView priceView;
    Button deleteOfferButton;
    Button secondaryButton;
    Button addBillButton;
    ImageView[] photoViews;
    SharedPreferences accountPreferences;
    List<TicketResponse> photos = new ArrayList<>();

    private List<h5.e_2> googleMarkers = null;
    private List<Marker> amazonMarkers = null;

    private ArrayList<String> categoryNames;
    private ArrayList<Integer> categoryIds;

    private LocationProvider locationHelper = LocationProvider.getInstance();

    private f5.g_2 googleMapFragment;
    private f5.c_2 googleMap;

    private MapFragment amazonMapFragment;
    private AmazonMap amazonMap;
    String currentUserId = "";
    String draftTitle = "";

    private String draftDescription = "";
    Long currentUserId2 = 0L;
    private Long channelId = 0L;
    UserProfile currentUser = null;

    private SharedPreferences.Editor prefsEditor;
    float amountDue;
    float dragOffsetY;
    int lastTouchAction;
    float photoOffsetY;
    float rotateAngle;
    public static String highlightColor = "#002244";
    Activity hostActivity;
    private LatLng currentLatLng = new LatLng(39.233956, -77.484703);
    private com.google.android.gms.maps.model.LatLng googleLatLng = new com.google.android.gms.maps.model.LatLng(39.233956, -77.484703);
    private int defaultZoom = 12;
    SensorManager sensorManager = null;
    private AdapterView.OnItemClickListener onItemClickFirst;
    private AdapterView.OnItemClickListener onItemClickSecond;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // currentOffer is a static set before this screen starts. Without it nothing below can
        // run, so the screen is closed before any layout is inflated or any view is looked up.
        if (currentOffer == null) {
            Log.e("Rou", "currentOffer is null! Exiting!");
            disableActionButtons();
            onDestroy();
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_single_place);
        setProgressBarIndeterminateVisibility(false);
        showProgress(false);

        hostActivity = this;

        // Both the offer screen and the map callbacks use request code 221 for the same location
        // permission.
        if (w.a_2.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
        } else {
            locationHelper.requestLocationUpdates(hostActivity);
        }

        accountPreferences = getSharedPreferences("UserAccount", Activity.MODE_PRIVATE);
        prefsEditor = accountPreferences.edit();
        setupHeader(null);
        new FeedDatabaseHelper(this);

        // The account comes from the "UserAccount" preferences. Its key must be non-null because
        // getKey().getId() is read without a check.
        currentUser = AppHelper.loadAccountFromPrefs(accountPreferences);
        currentUserId = currentUser.getName();
        draftDescription = currentUser.getPhone();
        draftTitle = currentUser.getCreatorName();
        currentUserId2 = currentUser.getKey().getId();
        channelId = currentUser.getChannel();

        deleteOfferButton = (Button) findViewById(R.id.deleteOfferButton);

        secondaryButton = (Button) findViewById(R.id.renewButton);
        addBillButton = (Button) findViewById(R.id.addBillButton);

        // ownerId is compared with Long.equals. A null ownerId counts as "not owner", so delete
        // and add-bill are hidden.
        if (currentUserId2.equals(currentOffer.getOwnerId())) {
            ((Button) findViewById(R.id.addParticipantButton)).setVisibility(View.GONE);

            // Old enough offers may be renewed
            if ((AppHelper.currentTimestamp() - currentOffer.getDateCreated() >= 4000000L)
                    && currentOffer.getCategory() != 500)
                secondaryButton.setVisibility(View.VISIBLE);

            if (currentOffer.getPaid() != null)
                currentOffer.getPaid().booleanValue();
            // This runs after the age check, so a completed offer never shows the renew button,
            // however old it is.
            if (currentOffer.getCompleted() != null && currentOffer.getCompleted())
                secondaryButton.setVisibility(View.GONE);

            // The label is changed even when the button stays hidden. It only shows if the age
            // rule above made it visible.
            if (currentOffer.getCategory() == 600)
                secondaryButton.setText("Renew Group / Event");
        } else {
            deleteOfferButton.setVisibility(View.GONE);
            addBillButton.setVisibility(View.GONE);
        }

        // Lists 6 and 7 are appended to set 5 in the same two lists. Names and ids must be filled
        // together so that index i of each refers to the same category.
        categoryNames = new ArrayList<>();
        categoryIds = new ArrayList<>();
        AppHelper.fillCategoryList(categoryNames, categoryIds, 5, false);
        if (currentOffer.getCategory() == 500)
            AppHelper.fillCategoryList(categoryNames, categoryIds, 6, false);
        if (currentOffer.getCategory() == 600)
            AppHelper.fillCategoryList(categoryNames, categoryIds, 7, false);

        // Category 500 offers cannot be deleted by anyone, owner included.
        if (currentOffer.getCategory() == 500)
            deleteOfferButton.setEnabled(false);

        // This opens bill entry straight away for the owner once an assignee with a positive id
        // exists and no bill details are stored yet. It needs addBillButton, which is looked up
        // above.
        if (currentUserId2.equals(currentOffer.getOwnerId()) && AppHelper.isNullOrEmpty(currentOffer.getBillDetails())
                && currentOffer.getAssigneeKey() != null && currentOffer.getAssigneeKey().getId() > 0 && !isAffiliateUrl())
            offerDetailsClicked(addBillButton);

        participantList = (ListView) findViewById(R.id.ParticipantsList);
        // The recommendations list is also published through MyApplication.listView for use
        // outside this activity.
        MyApplication.listView = listView = (ListView) findViewById(R.id.RecommendationsList);

        participantList.setScrollContainer(false);

        participantList.setOnItemClickListener(onItemClickFirst);
        listView.setOnItemClickListener(onItemClickSecond);

        titleText = (TextView) findViewById(R.id.PlacesNameLabel);
        headerView = (TextView) findViewById(R.id.StatusLabel);
        priceView = (TextView) findViewById(R.id.ParticipantsListLabel);
        hintText = (TextView) findViewById(R.id.RecommendationListLabel);

        updateDetails();
        loadOfferDetails();

        // Bitmaps from an earlier offer are dropped before loadTicketImages refills the list in
        // the layout callback below.
        if (MyApplication.bitmapList != null)
            MyApplication.bitmapList.clear();

        final LinearLayout banner = (LinearLayout) findViewById(R.id.elel0);
        MyApplication.bannerLayout = banner;
        MyApplication.footerLayout = (LinearLayout) findViewById(R.id.elel2);
        ViewTreeObserver vto = banner.getViewTreeObserver();
        // This listener fires once after the first layout, when the banner and map views have real
        // sizes. It removes itself first so later layout passes don't resize the maps or reload
        // images again.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        banner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (java.lang.NoSuchMethodError e) {
                        banner.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    Log.i("Rou", "onGlobalLayout: " + banner.getWidth());
                    // The ticket images load here, after layout, when the banner width logged
                    // above is known.
                    loadTicketImages();
                    // Give the map a height of 1.1 times its measured width
                    try {
                        if (googleMapFragment != null) {
                            ViewGroup.LayoutParams params = googleMapFragment.getView().getLayoutParams();
                            Log.i("Rou", "Map size: " + params.width + " " + params.height + " " + googleMapFragment.getView().getMeasuredWidth());
                            params.width = googleMapFragment.getView().getMeasuredWidth();
                            // The map is made 1.1 times as tall as it is wide, so a 600 px wide
                            // map becomes 660 px high. Widths of 10 px or less mean the view is
                            // not measured yet, and those are left untouched.
                            params.height = (int) (params.width * 1.1);
                            if (params.width > 10)
                                googleMapFragment.getView().setLayoutParams(params);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // Returning here only skips the Amazon resize. The Google map was already
                        // handled in its own try, so a failure in one map does not stop the other.
                        if (amazonMapFragment == null)
                            return;
                        ViewGroup.LayoutParams params = amazonMapFragment.getView().getLayoutParams();
                        Log.i("Rou", "Map Amazon size: " + params.width + " " + params.height + " " + amazonMapFragment.getView().getMeasuredWidth());
                        params.width = amazonMapFragment.getView().getMeasuredWidth();
                        params.height = (int) (params.width * 1.1);
                        if (params.width > 10)
                            amazonMapFragment.getView().setLayoutParams(params);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        final d.a_2 actionBar = A();
        actionBar.z(true);
        actionBar.t(true);
        actionBar.q(new ColorDrawable(Color.parseColor("#07BAAD")));
        actionBar.u(true);
        actionBar.v(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View customView = inflator.inflate(R.layout.titleview, null);
        actionBar.r(customView);

        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Accelerometer and magnetic readings both go to tiltListener at the fastest rate. A
            // failure here is caught so that map setup below still runs.
            sensorManager.registerListener(tiltListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(tiltListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try {
            // Only one map is used. The container of the other one is hidden so it takes no space.
            if (hasAmazonMaps()) /* Amazon Maps */ {
                findViewById(R.id.map).setVisibility(View.GONE);
                Log.i("Rou", "Amazon maps exists!");
                amazonMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapAmazon);
                amazonMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(AmazonMap map) {
                        Log.i("Rou", "Amazon maps onMapReady: " + (map != null));
                        amazonMap = map;
                        // The map is stored before returning, so category 600 offers can be drawn
                        // onto it later. None of the settings or listeners below are applied to
                        // it.
                        if (currentOffer.getCategory() == 600) {
                            Log.i("Rou", "Events Amazon map will be done later.");
                            return;
                        }
                        if (amazonMap != null) {
                            amazonMap.setMapType(1);
                            amazonMap.getUiSettings().setCompassEnabled(true);
                            amazonMap.getUiSettings().setScrollGesturesEnabled(true);
                            amazonMap.getUiSettings().setTiltGesturesEnabled(false);
                            amazonMap.getUiSettings().setZoomGesturesEnabled(true);
                            amazonMap.getUiSettings().setMapToolbarEnabled(true);
                            amazonMap.getUiSettings().setRotateGesturesEnabled(false);
                            amazonMap.getUiSettings().setZoomControlsEnabled(true);
                            amazonMap.setTrafficEnabled(false);
                            // Any camera change or map tap calls zoomMapIn.
                            amazonMap.setOnCameraChangeListener(new AmazonMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {
                                    zoomMapIn();
                                }
                            });
                            amazonMap.setOnMapClickListener(new AmazonMap.OnMapClickListener() {
                                @Override
                                public void onMapClick(LatLng latLng) {
                                    zoomMapIn();
                                }
                            });
                            if (w.a_2.a(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
                            } else {
                                try {
                                    // The device's own location layer is shown only to viewers who
                                    // are not the owner. A null ownerId also disables it. When the
                                    // permission is missing, the layer stays off and a request is
                                    // made instead.
                                    amazonMap.setMyLocationEnabled(currentOffer.getOwnerId() != null
                                            && !currentOffer.getOwnerId().equals(currentUserId2));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            currentLatLng = new LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue());
                            amazonMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, defaultZoom));
                            // Category 209 gets a live marker whose info window can be tapped to
                            // refresh the tracked position. All other categories get a 2000 m
                            // circle around the offer point instead of an exact pin.
                            if (currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {
                                amazonMap.setInfoWindowAdapter(new AmazonMap.InfoWindowAdapter() {
                                    @Override
                                    public View getInfoContents(com.amazon.geo.mapsv2.model.Marker marker) {
                                        // The title holds HTML (a font tag and <br>), so it is
                                        // rendered with Html.fromHtml here. A plain info window
                                        // would show the tags as text.
                                        LinearLayout info = new LinearLayout(hostActivity);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(hostActivity);
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.CENTER);
                                        title.setText(Html.fromHtml(marker.getTitle()));

                                        TextView snippet = new TextView(hostActivity);
                                        snippet.setTextColor(Color.GRAY);
                                        snippet.setGravity(Gravity.CENTER);
                                        snippet.setText(marker.getSnippet());

                                        info.addView(title);
                                        info.addView(snippet);

                                        return info;
                                    }

                                    @Override
                                    public View getInfoWindow(com.amazon.geo.mapsv2.model.Marker marker) {
                                        return null;
                                    }
                                });

                                amazonMap.setOnInfoWindowClickListener(new AmazonMap.OnInfoWindowClickListener() {
                                    @Override
                                    public void onInfoWindowClick(com.amazon.geo.mapsv2.model.Marker marker) {
                                        loadOfferDetails();
                                        String extra = "";
                                        // The owner's participant entry supplies the "Last
                                        // updated" text and the new position, and the loop stops
                                        // at the first match. With no match, extra stays empty and
                                        // the marker keeps its last position.
                                        for (int x = 0; x < participants.size(); x++)
                                            if (currentOffer.getOwnerId() != null && currentOffer.getOwnerId().equals(participants.get(x).getKey().getId())) {
                                                extra += "<br>Last updated: "
                                                        + (participants.get(x).getDateLastUpdate() != null && participants.get(x).getDateLastUpdate() != 0 ?
                                                        AppHelper.formatTimeAgo(participants.get(x).getDateLastUpdate(), true) : "N/A");
                                                // A latitude of 0 is treated as unknown. The user is
                                                // told, and currentLatLng keeps its previous value.
                                                if (participants.get(x).getLatitude() != null && participants.get(x).getLatitude() != 0)
                                                    currentLatLng = new LatLng(participants.get(x).getLatitude().floatValue(), participants.get(x).getLongitude().floatValue());
                                                else
                                                    Toast.makeText(hostActivity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                        marker.setPosition(currentLatLng);
                                        marker.setTitle("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra);
                                        // Hiding and reshowing the info window forces it to redraw
                                        // with the new title.
                                        marker.hideInfoWindow();
                                        marker.showInfoWindow();
                                    }
                                });

                                String extra = "<br>Last updated: " + (currentOffer.getDateLastUpdate() != null && currentOffer.getDateLastUpdate() != 0 ?
                                        AppHelper.formatTimeAgo(currentOffer.getDateLastUpdate(), true) : "N/A");

                                MarkerOptions markerOptions = new MarkerOptions()
                                        .position(currentLatLng)
                                        .title("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra)
                                        .icon(BitmapDescriptorFactory.defaultMarker(180))
                                        .snippet("Click here to refresh the position of this "
                                                + (MyApplication.currentTag.equals("Rides Offeria") ? "driver" : "deliverer"))
                                        .visible(true);

                                // The marker's info window is opened right away, so the title and
                                // refresh hint are visible without a tap.
                                com.amazon.geo.mapsv2.model.Marker marker = amazonMap.addMarker(markerOptions);
                                marker.setTitle("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra);
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                            else
                            {
                                CircleOptions circleOptions = new CircleOptions()
                                        .center(currentLatLng)
                                        .radius(2000)//meters
                                        .strokeWidth(2)
                                        .strokeColor(Color.BLUE)
                                        .fillColor(Color.parseColor("#500084d3"));
                                amazonMap.addCircle(circleOptions);
                            }
                            // The my-location button recenters on the offer or the last tracked
                            // position, not on the device. Returning true stops the default
                            // behaviour.
                            amazonMap.setOnMyLocationButtonClickListener(new AmazonMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {
                                    amazonMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, defaultZoom));
                                    return true;
                                }
                            });

                            Log.i("Rou", "Amazon maps onMapReady finished");
                        }
                    }
                });
            }
            else       /* Google Maps */ {
                findViewById(R.id.mapAmazon).setVisibility(View.GONE);
                Log.i("Rou", "Amazon maps doesn't exist: " + AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(this));
                // Status 0 is logged as success and 2 asks the user to update. Any other value is
                // only logged, and map setup continues in every case.
                int playServicesStatus = i4.g_2.h(hostActivity);
                switch (playServicesStatus) {
                    case 0:
                        Log.i("Rou", "Google Play Services SUCCESS");
                        break;
                    case 2:
                        Toast.makeText(hostActivity, "Google Play Services update required", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Log.e("Rou", "Google Play Services unknown");
                }

                googleMapFragment = ((WorkaroundMapFragment) o().c(R.id.map));
                final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView1);
                googleMapFragment.e(new f5.e_2() {
                    @Override
                    public void a(f5.c_2 map) {
                        googleMap = map;
                        if (googleMap == null) {
                            Log.e("Rou", "Google map was null");
                            return;
                        }
                        else {
                            // Keep the scroll view from stealing touches meant for the map
                            ((WorkaroundMapFragment) o().c(R.id.map)).setListener(new WorkaroundMapFragment.TouchListener() {
                                @Override
                                public void onTouch() {
                                    scrollView.requestDisallowInterceptTouchEvent(true);
                                }
                            });
                            // As in the Amazon path, category 600 stops here. The scroll-touch
                            // listener above is still installed first.
                            if (currentOffer.getCategory() == 600) {
                                Log.i("Rou", "Events map will be done later.");
                                return;
                            }
                            googleMap.e().a(true);
                            googleMap.e().e(true);
                            googleMap.e().f(false);
                            googleMap.e().h(true);
                            googleMap.e().b(true);
                            googleMap.e().d(false);
                            googleMap.e().g(true);
                            googleMap.o(false);
                            if (currentOffer.getCategory() != null && currentOffer.getCategory() != 209 && currentOffer.getCategory() != 600)
                                googleMap.i(defaultZoom + 2);
                            if (w.a_2.a(hostActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(hostActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 221);
                            } else {
                                googleMap.j(currentOffer.getOwnerId() != null
                                        && !currentOffer.getOwnerId().equals(currentUserId2));

                            }
                            googleLatLng = new com.google.android.gms.maps.model.LatLng(currentOffer.getLatitude().floatValue(), currentOffer.getLongitude().floatValue());
                            googleMap.f(f5.b_2.b(googleLatLng, defaultZoom));
                            if (currentOffer.getCategory() != null && currentOffer.getCategory() == 209) {
                                googleMap.g(new f5.c_2.a_2() {
                                    @Override
                                    public View a(h5.e_2 marker) {
                                        return null;
                                    }

                                    @Override
                                    public View b(h5.e_2 marker) {
                                        LinearLayout info = new LinearLayout(hostActivity);
                                        info.setOrientation(LinearLayout.VERTICAL);

                                        TextView title = new TextView(hostActivity);
                                        title.setTextColor(Color.BLACK);
                                        title.setGravity(Gravity.CENTER);
                                        title.setText(Html.fromHtml(marker.c()));

                                        TextView snippet = new TextView(hostActivity);
                                        snippet.setTextColor(Color.GRAY);
                                        snippet.setGravity(Gravity.CENTER);
                                        snippet.setText(marker.b());

                                        info.addView(title);
                                        info.addView(snippet);

                                        return info;
                                    }
                                });

                                googleMap.l(new f5.c_2.c_3() {
                                    @Override
                                    public void a(h5.e_2 marker) {
                                        loadOfferDetails();
                                        String extra = "";
                                        for (int x = 0; x < participants.size(); x++)
                                            if (currentOffer.getOwnerId() != null && currentOffer.getOwnerId().equals(participants.get(x).getKey().getId())) {
                                                extra += "<br>Last updated: "
                                                        + (participants.get(x).getDateLastUpdate() != null && participants.get(x).getDateLastUpdate() != 0 ?
                                                        AppHelper.formatTimeAgo(participants.get(x).getDateLastUpdate(), true) : "N/A");
                                                if (participants.get(x).getLatitude() != null && participants.get(x).getLatitude() != 0)
                                                    googleLatLng = new com.google.android.gms.maps.model.LatLng(participants.get(x).getLatitude().floatValue(), participants.get(x).getLongitude().floatValue());
                                                else
                                                    Toast.makeText(hostActivity, "Location of this deliverer could not be determined.", Toast.LENGTH_LONG).show();
                                                break;
                                            }
                                        marker.e(googleLatLng);
                                        marker.f("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra);
                                        // The info window is hidden and shown again so the new
                                        // title appears. The same is done once right after the
                                        // marker is added below.
                                        marker.d();
                                        marker.g();
                                    }
                                });

                                String extra = "<br>Last updated: " + (currentOffer.getDateLastUpdate() != null && currentOffer.getDateLastUpdate() != 0 ?
                                        AppHelper.formatTimeAgo(currentOffer.getDateLastUpdate(), true) : "N/A");

                                h5.f_2 markerOptions = new h5.f_2()
                                        .M(googleLatLng)
                                        .P("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra)
                                        .I(h5.b_2.a(180))
                                        .N("Click here to refresh the position of this "
                                                + (MyApplication.currentTag.equals("Rides Offeria") ? "driver" : "deliverer"))
                                        .Q(true);

                                h5.e_2 marker = googleMap.b(markerOptions);
                                marker.f("<font color=" + highlightColor + "><b>" + currentOffer.getTitle() + "</b></font>" + extra);
                                marker.d();
                                marker.g();
                            }
                            else
                            {
                                h5.d_2 circleOptions = new h5.d_2()
                                        .x(googleLatLng)
                                        .J(2000)//meters
                                        .L(2)
                                        .K(Color.BLUE)
                                        .y(Color.parseColor("#500084d3"));
                                googleMap.a(circleOptions);
                            }
                            // As in the Amazon path, the my-location button recenters on
                            // googleLatLng and consumes the click.
                            googleMap.n(new f5.c_2.e_2() {
                                @Override
                                public boolean onMyLocationButtonClick() {
                                    googleMap.c(f5.b_2.b(googleLatLng, defaultZoom));
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Toast.makeText(hostActivity, "Map failed to initialize.", Toast.LENGTH_SHORT).show();
            // hostActivity is set near the top of onCreate, so it is usable for the toast and
            // report here.
            sendNotifications("Crash detected: " + ex.toString() + " \n" + Arrays.toString(ex.getStackTrace()), "crash-reports@mail.example");
        }

        MyApplication.retryCount = 0;
        MyApplication.badgeCount = 0;

        // The stored userId is only replaced when the offer has an assignee. Otherwise it keeps
        // whatever value it held before.
        if (currentOffer.getAssigneeKey() != null)
            MyApplication.userId = currentOffer.getAssigneeKey().getId();

        MyApplication.loading = false;
        updateBidsButton();

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        updateFabVisibility();
        // The button can be dragged around; a tap without real movement places a bid
        fab.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // amountDue and dragOffsetY hold the offset from the finger to the view's
                        // corner, so MOVE keeps the grab point under the finger. photoOffsetY and
                        // rotateAngle hold the raw press point, which ACTION_UP uses to measure
                        // total travel.
                        amountDue = view.getX() - event.getRawX();
                        dragOffsetY = view.getY() - event.getRawY();
                        photoOffsetY = event.getRawX();
                        rotateAngle = event.getRawY();
                        lastTouchAction = MotionEvent.ACTION_DOWN;
                        // The icon label follows needsPayment, "Buy" or "Bid". The last argument
                        // is true here for the pressed look and false on release.
                        fab.setImageBitmap(createMarkerIcon(needsPayment() ? "Buy" : "Bid", 120, fab.getWidth(), fab.getHeight(), Color.WHITE, true));
                        Log.i("Rou", "fab 0 has dimensions: " + fab.getWidth() + ", " + fab.getHeight());
                        break;

                    case MotionEvent.ACTION_MOVE:
                        view.setY(event.getRawY() + dragOffsetY);
                        view.setX(event.getRawX() + amountDue);
                        lastTouchAction = MotionEvent.ACTION_MOVE;
                        break;

                    case MotionEvent.ACTION_UP:
                        Log.i("Rou", "ACTION_UP=" + MotionEvent.ACTION_UP + ", ACTION_DOWN=" + MotionEvent.ACTION_DOWN
                                + ", lastAction=" + lastTouchAction);
                        // A press counts as a tap when no MOVE event came after DOWN, or when the
                        // finger travelled less than 10 px in x plus y. For example, 4 px right
                        // and 3 px down gives 7, which still places a bid. The button stays
                        // wherever it was dropped.
                        if (lastTouchAction == MotionEvent.ACTION_DOWN
                                || Math.abs(event.getRawX() - photoOffsetY) + Math.abs(event.getRawY() - rotateAngle) < 10)
                            addBidClicked(view);

                        fab.setImageBitmap(createMarkerIcon(needsPayment() ? "Buy" : "Bid", 120, fab.getWidth(), fab.getHeight(), Color.WHITE, false));
                        break;

                    default:
                        // Other actions are not consumed, and the icon is only reset on ACTION_UP.
                        return false;
                }
                return true;
            }
        });

        // Category 600 uses the bid button to join or leave.
        if (currentOffer.getCategory() == 600)
            if (isAccountLoaded())
                ((Button) findViewById(R.id.bidButton)).setText("Unjoin");
            else
                ((Button) findViewById(R.id.bidButton)).setText("  Join  ");

        // Category 500 has no bid button at all.
        if (currentOffer.getCategory() == 500)
            ((Button) findViewById(R.id.bidButton)).setVisibility(View.GONE);

        // This runs last, so "Buy" replaces the Join or Unjoin label when payment is needed.
        if (needsPayment())
            ((Button) findViewById(R.id.bidButton)).setText("Buy");

        RippleView rippleView = (RippleView) findViewById(R.id.rect1);
        rippleView.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed");
                // Only the first participant is contacted. An empty list shows an error instead.
                if (participants != null && participants.size() > 0)
                    contactParticipant(participants.get(0));
                else
                    Toast.makeText(hostActivity, "Oops!  Something went wrong.  Please try again.", Toast.LENGTH_LONG).show();
            }
        });

        RippleView rippleView2 = (RippleView) findViewById(R.id.rect2);
        rippleView2.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                Log.d("Sample", "Ripple completed");
                // The second ripple places a bid the same way a tap on the floating button does.
                addBidClicked(rippleView);
            }
        });
    }
}
