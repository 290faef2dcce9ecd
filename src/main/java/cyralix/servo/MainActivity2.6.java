package cyralix.servo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import cyralix.offeria.R;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import offers.Offer;
import app.model.UserProfile;

/**
 * Fragment that lists offers, loads further pages when scrolled to the bottom, and logs Amazon ad
 * events through AdListener.
 */
public class MainActivity2 extends Fragment implements AdListener {

    private ViewGroup bottomContainer;
    private ViewGroup chatContainer;

    String imagePath;

    // AdListener method. This is called when an ad failed to load.
    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        Log.w("Amazon", "Ad failed to load. Code: " + error.getCode() + ", Message: " + error.getMessage());
    }

    // AdListener method. This is called when an ad has loaded.
    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("Amazon", adProperties.getAdType().toString() + " Ad loaded successfully.");
    }

    // AdListener method. This is called when a banner ad expanded.
    @Override
    public void onAdExpanded(Ad ad) {
        Log.d("Amazon", "Ad expanded.");
    }

    // AdListener method. This is called when an ad collapsed.
    @Override
    public void onAdCollapsed(Ad ad) {
        Log.d("Amazon", "Ad collapsed.");
    }

    // AdListener method. This is called when an interstitial ad is about to dismiss.
    @Override
    public void onAdDismissed(Ad ad) {
        Log.d("Amazon", "Ad dismissed.");
    }

    /**
     * These static fields are shared by every instance and outlive a single view.
     */
    static d.d_2 activity;
    static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static View rootView;
    static EditText emailEditText;
    static UserProfile currentUser;

    private AdLayout adLayout; //Ads by Amazon

    private static long lastRefreshTime;
    private static long lastLoadB;
    private Dialog dialog;

    private ListView listView;
    static List<Offer> offers = new ArrayList<>();
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private static LocationProvider locationHelper;
    private static String currentUserName;
    private static Long accountNumberValue;
    private int countS;
    static int batch;
    private long lastRefresh;
    private boolean loading;
    private ListAdapter adapter;
    private List<Map<String, Object>> listData;
    private List<Integer> itemIds;
    private int[] buttonIds;
    String filterText;
    private AdapterView.OnItemClickListener itemClickListener;
    private static SearchFilters searchFilters;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
     
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("Rou", "onActivityResult: " +
                requestCode + "," + resultCode + "," + data);

        // Result of the contact email picker. If any step fails, email stays empty, and the
        // finally block still writes it to the field.
        if (requestCode == 110) {
         // Check if the request is successful
            String email = "";
            Uri uri;
         if (resultCode == Activity.RESULT_OK) {
             Cursor c = null;
             try {
                 uri = data.getData();
                 String[] projection = new String[] {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                 ContactsContract.CommonDataKinds.Email.DATA};
                 c = activity.getContentResolver().query(uri, projection, null, null, null);
                 if(c != null) {
                     int col = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
                     if (c.moveToFirst()) {
                         // projection[1] is the email address column, and the display name is only
                         // logged.
                         email = c.getString(c.getColumnIndex(projection[1]));
                         String name = c.getString(col);
                         Log.i("Rou", "Got email: " + email + " for " + name);
                     }
                 }
             } catch (Throwable e) {
                 Log.e("Rou", "Failed to get email data", e);
             } finally {
                 if (c != null) {
                     c.close();
                 }
                 Log.i("Rou", "contact email: " + email);
                 EditText emailEditText1 = emailEditText;
                 if (emailEditText1 != null) {
                     emailEditText1.setText(email);
                 }
                 // Reaching here with an empty email means the contact had no address or the
                 // lookup failed. The field was just cleared, so a toast explains why.
                 if (email.length() == 0) {
                     Toast.makeText(activity, "No Email for Selected Contact", Toast.LENGTH_LONG).show();
                 }
             }
         }
        }
        else
        if (requestCode == 100) {

            // Camera result. The captured image is expected as the first entry of
            // MyApplication.bitmapList. The button widens to 100 on success and shrinks to 50
            // otherwise.
            ImageButton photo_btn = (ImageButton) dialog
                    .findViewById(R.id.photo_btn);
            if (resultCode == Activity.RESULT_OK) {
                // Image captured and saved to fileUri specified in the Intent
                Log.i("Rou", "Image captured and saved to fileUri specified in the Intent");
                Log.i("Rou", "data: " + data);
                photo_btn.setImageBitmap(MyApplication.bitmapList.get(0));
                setImageButtonWidth(photo_btn,100);
            } else {
                setImageButtonWidth(photo_btn,50);
            }

        }

        // This is a separate if rather than an else-if. The request codes differ, so at most one
        // branch still runs.
        if (requestCode == 104) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    try {
                        imagePath = PathUtils.getPath(activity, uri);
                        // PathUtils.getPathFallback is tried only when the first lookup gives null
                        // or an empty path.
                        if (imagePath == null || imagePath.isEmpty()) {
                            imagePath = PathUtils.getPathFallback(activity, uri);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("Rou", e.toString());
                    }
                }
                Log.i("Rou", "Image selected as fileUri specified in the Intent:  "+imagePath);
            }

            // Only a decoded thumbnail returns early. A missing path, a missing file or a failed
            // decode all fall through to the toast, shrink the button, and reset imagePath to an
            // empty string.
            if (imagePath != null && !imagePath.isEmpty()) {
                ImageView imageView1 = (ImageView) dialog.findViewById(R.id.imageView1);
                if (imageView1!= null)
                    imageView1.setVisibility(View.VISIBLE);
                File tempFile = new File(imagePath);
                if (tempFile.exists()) {
                    Log.i("Rou", "onActivityResult received image: " + tempFile.getAbsolutePath());
                    // With ownerOnly set to false, read permission is granted to all users, not
                    // only the owner.
                    tempFile.setReadable(true, false);
                    Bitmap thumbnail = MainActivity.decodeScaledBitmap(tempFile.getAbsolutePath(), 200);
                    if (thumbnail != null) {
                        MyApplication.bitmapList.add(thumbnail);
                        ImageButton photo_btn = (ImageButton) dialog.findViewById(R.id.photo_btn);
                        // The button shows the first bitmap in the list, which is this thumbnail
                        // only when the list was empty before the add.
                        photo_btn.setImageBitmap(MyApplication.bitmapList.get(0));
                        setImageButtonWidth(photo_btn, 100);
                        return;
                    }
                }
            }
            Toast.makeText(activity, "Image path was empty!", Toast.LENGTH_LONG).show();
            ImageButton photo_btn = (ImageButton) dialog.findViewById(R.id.photo_btn);
            setImageButtonWidth(photo_btn,50);
            imagePath = "";
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.activity_main2, menu);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.i("Rou", "MainActivity2 onCreateView() called.");
        activity = (d.d_2) getActivity();
        if (!isAdded()) {
            activity.finish();
        }

        showProgress(false);

        setHasOptionsMenu(true);
        // rootView is static and may still be attached from an earlier view. It is removed from
        // its old parent before the reference is replaced.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // If inflation throws, rootView keeps its previous value.
        try {
            rootView = inflater.inflate(R.layout.activity_main2, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        // Offers are emptied on every view creation, so a new view starts with no items until a
        // load runs.
        if (offers == null) {
            offers = new ArrayList<>();
        }
        else
            offers.clear();


        setupAds(rootView);

        listView = (ListView) rootView.findViewById(R.id.PlacesList);
        listView.setOnItemClickListener(itemClickListener);
        emptyText = (TextView) rootView.findViewById(R.id.PlacesListLabel);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i("Amazon", "onRefresh called from SwipeRefreshLayout");
                // A swipe clears skipOptionsPage so that the next resume sets up the options page
                // again.
                MyApplication.skipOptionsPage = false;
                try {
                    refreshOffers();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                    Log.e("Rou", t.toString());
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView _view, int _firstVisibleItem,
                                 int _visibleItemCount, int _totalItemCount) {
                // Pull-to-refresh only when the list is scrolled to its very top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeRefresh.setEnabled((_firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                if (listView == null || listView.getAdapter() == null)
                    return;
                // Load the next batch once the end of the list is reached, at most every 5 seconds
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& (listView.getLastVisiblePosition() - listView.getFooterViewsCount()) >= (listView.getAdapter().getCount()-1)) {
                    Log.i("Rou", "Nice! REACHED BOTTOM!");
                    long timeMillis = AppHelper.nowMillis();
                    if (timeMillis - lastLoadB < 5000) {
                        return;
                    }
                    if (MyApplication.loadingMore) {
                        return;
                    }
                    // The timestamp is taken only after both guards pass, so a blocked attempt
                    // does not restart the 5-second window.
                    lastLoadB = AppHelper.nowMillis();
                    // batch is the index of the next page to load. onCreateView resets it to 0.
                    batch++;
                    onRetrievePlaces(null);
                }
                int firstVisibleItemPosition = listView.getFirstVisiblePosition();
            }
        });

        // Without location permission, updates are not started here. onResume starts them once the
        // permission is granted.
        if (w.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("Rou", "request permission onCreateView");
        } else {
            locationHelper.startLocationUpdates(activity);
        }
        // Mode 0 is Context.MODE_PRIVATE. prefs and its editor are static, so all instances share
        // them.
        prefs = activity.getSharedPreferences("UserAccount", 0);
        prefsEditor = prefs.edit();
        loadCurrentUser();
        EditText editText = (EditText) rootView.findViewById(R.id.editText1);
        editText.setText("");
        hideKeyboard(editText);


        updateHeaderView();
        d.a_2 actionBar = activity.A();
        actionBar.z(true);

        actionBar.t(true);
        Drawable mDrawable = new ColorDrawable(Color.parseColor("#07BAAD"));
        actionBar.q(mDrawable);
        actionBar.v(true);
        actionBar.v(false);

        FeedDatabaseHelper dbHelper = new FeedDatabaseHelper(activity);

        // Paging state is reset so that the first updatePlacesUi builds the adapter from scratch
        // and the first refresh is not throttled.
        adapter = null;
        listData = null;
        batch = 0;
        lastRefreshTime = 0;
        lastLoadB = 0;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menuAbout:
                startActivity(new Intent(activity, CrossfadeActivity.class));
                return true;
            case R.id.menuAddOffer:
                ((MainActivity)activity).createOfferClicked((Button) activity.findViewById(R.id.MyAccount));
                return true;
            case R.id.menuShareApp:
                MainActivity.shareApp();
                return true;
            case R.id.menuReviewApp:
                MainActivity.showOptionsDialog();
                return true;
            case R.id.menuRefresh:
                // Image caches and pending image requests are cleared before reloading, so every
                // icon is fetched again.
                if (MyApplication.bitmapCacheById != null)
                    MyApplication.bitmapCacheById.clear();
                if (MyApplication.bitmapCacheByUrl != null)
                    MyApplication.bitmapCacheByUrl.clear();
                if (MyApplication.pendingIds != null)
                    MyApplication.pendingIds.clear();
                if (MyApplication.pendingRequests != null)
                    MyApplication.pendingRequests.clear();
                refreshOffers();
                return true;
            case R.id.menuChatList:
                loadChats();
                return true;
            case R.id.menuSearchFilter:
                modifySearchCriteriaClicked(null);
                return true;
            case R.id.menuPrivacyPolicy:
                    startActivity(new Intent(activity, ScreenSlideActivity.class));
                return true;
            // The Up button hides the elel1 panel, restores the button row, and keeps the soft
            // keyboard hidden.
            case android.R.id.home:
                ((LinearLayout)activity.findViewById(R.id.elel1)).setVisibility(View.GONE);
                ((LinearLayout)activity.findViewById(R.id.elelButtons)).setVisibility(View.VISIBLE);

                hideKeyboard((EditText) activity.findViewById(R.id.editText1));
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                return true;
            case R.id.menuHelp:
                String info =
                        "You can create an offer by pressing the '+' sign above (at the top right of screen).\u00A0"
                                + " Press the magnifier icon above to see Search Filters.  You can also browse, share, save in your wishlist and compare all personal offers as well as the offers in retailers' stores.  You can also pay for your items by credit card if the seller has set up their bank information on their profile.";
                showMessageDialog("Information", info);
                return true;
            case R.id.menuFindPeople:
                showFindPeopleDialog();
              return true;

            case R.id.menuPeopleIFollow:
                showIFollowClicked(null);
                return true;
            case R.id.menuPeopleFollowingMe:
                showMyFollowersClicked(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.markActivityPaused();
        try {
            locationHelper.stopLocationUpdates();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        // Stops the polling thread started in onResume()
        loading = true;
    }


    @Override
    public void onResume() {
        Log.i("Rou", "MainActivity2 onResume() called");
        // skipOptionsPage is cleared by onViewCreated and by a pull-to-refresh. When it is set,
        // the options page is left as it is.
        if (!MyApplication.skipOptionsPage)
            setupOptionsPage(this.getView());

        // Check to see if the permission has been granted.
        if (w.a_2.a(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationHelper.startLocationUpdates(activity);
        }

        MyApplication.markActivityResumed();

        // If the list has no SimpleAdapter yet, the exception path builds the offer views instead.
        try {
            buildOfferListData(offers);
            ((SimpleAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        catch (Exception e) {
            Log.e("Rou", "offersListView.getAdapter() null");
            setupOfferViews2();
        }

        super.onResume();

        try {
            locationHelper.startLocationUpdates(activity);
        } catch (Throwable t) {
            Log.e("Rou", "error: " + t.getMessage());
            t.printStackTrace();
        }

        // This must be cleared before the thread starts, or the loop would exit on its first
        // check.
        loading = false;

        // Polls every 200 ms until paused: loads visible icons and refreshes the offers when due
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND, which keeps the polling
                // thread below UI work.
                Process.setThreadPriority(10);
                // The loop runs until onPause sets loading to true. Each pass sleeps 200 ms and
                // then posts its work to the UI thread, because list views may only be touched
                // there.
                while (!loading) {
                    try {
                        Thread.sleep((long) 200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // lastRefresh counts ticks, and icons load only on even ticks. At
                                // 200 ms per tick, that is one icon pass every 400 ms.
                                lastRefresh++;
                                if (lastRefresh % 2 == 0) {
                                    if (MyApplication.placesRequested && offers != null) {
                                        int startIndex = listView.getFirstVisiblePosition();
                                        int endIndex = listView.getLastVisiblePosition();
                                        // The range runs four rows past the last visible position,
                                        // so icons for rows about to appear are requested early.
                                        for (int i = startIndex; i <= endIndex + 4; i++) {
                                            if (itemIds == null)
                                                break;
                                            if (i >= itemIds.size())
                                                break;
                                            // itemIds maps a list position to an index in offers.
                                            // The loop stops at the first position whose index is
                                            // past the end of offers.
                                            if (itemIds.get(i) >= offers.size())
                                                break;
                                            Offer offer = offers.get(itemIds.get(i));
                                            View listItem = getChildViewAt(i, listView);
                                            ImageView icon = null;
                                            if (listItem != null)
                                                icon = (ImageView) listItem.findViewById(R.id.place_Icon);
                                            // An offer with a picture URL uses it. Otherwise the
                                            // ticket image is used, and an offer with neither
                                            // loads nothing.
                                            if (!AppHelper.isNullOrEmpty(offer.getPictureUrl()))
                                                TicketViewBinder.loadPictureUrl(icon, getPictureKey(offer), false);
                                            else if (offer.getTicket() != null)
                                                TicketViewBinder.loadTicketImage(icon, offer.getTicket().getImage(), false);
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (!MyApplication.placesRequested)
                                return;
                            // A refresh runs only when more than 2500 ms have passed since the
                            // last one and the user was active after it. After onCreateView sets
                            // lastRefreshTime to 0, the first tick after onRetrievePlaces
                            // refreshes at once. Later requests wait out the 2500 ms window.
                            if (AppHelper.nowMillis() - lastRefreshTime <= 2500 || lastRefreshTime >= MyApplication.lastActiveTime) {
                                return;
                            }
                            if (getView() == null) return;
                            setupOptionsPage(getView());
                            Log.i("Rou", "Refreshing offers for: " + currentUserName + " " + accountNumberValue);
                            System.gc();
                            // If the back button was pressed within the last 2 seconds, the
                            // location is checked again for posting.
                            if (AppHelper.nowMillis() < MainActivity.lastBackTime + 2 * DateUtils.SECOND_IN_MILLIS) {
                                MainActivity.checkLocationForPosting(activity, locationHelper, false);
                            }
                            // Chats take priority over offers for one refresh. This branch stamps
                            // lastRefreshTime itself and then clears the request flag.
                            if (MyApplication.chatsRequested) {
                                lastRefreshTime = AppHelper.nowMillis();
                                loadChats();
                                MyApplication.chatsRequested = false;
                            } else {
                                new OffersLoadTask2().execute(currentUserName);
                            }
                        }
                    });
                }
            }
        };

        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Requests a new load of offers. The load itself is picked up by the polling loop rather than
     * started here.
     */
    public void onRetrievePlaces(View view){
        MainActivity.checkLocationForPosting(activity, locationHelper, false);
        // This flag enables both the icon loading and the periodic refresh in the polling loop.
        MyApplication.placesRequested = true;
        setupOptionsPage(this.getView());
        loadAds();
        // The polling loop in onResume compares this time with lastRefreshTime to decide that a
        // new load is due.
        MyApplication.lastActiveTime = AppHelper.nowMillis();
   }

    @Override
    public void onStart() {
        Log.i("Rou", "MainActivity2 onStart() called");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.i("Rou", "MainActivity2 onStop() called");
        super.onStop();
    }

        @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        setupOptionsPage(view);
        setupCategoryButtons(view);
        enableReceivers(activity.getApplicationContext());
        MyApplication.skipOptionsPage = false;
        int barnum = prefs.getInt("special_offer", 0);
        chatContainer = (ViewGroup)activity.findViewById(R.id.container);
    }

    public void updatePlacesUi() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    listView =
                            (ListView) activity.findViewById(R.id.PlacesList);
                    // The adapter is rebuilt when it or its data is missing or empty. Otherwise
                    // the existing data is rebuilt in place and the same adapter is reattached if
                    // the list lost it.
                    if (adapter == null || listData == null || listData.size() == 0) {
                        Log.i("Rou", "updateUI from the scratch");
                        adapter = createAdapter(offers);
                        listView.setAdapter(adapter);
                    }
                    else {
                        Log.i("Rou", "updateUI incremental");
                        buildOfferListData(offers);

                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }
                    ((SimpleAdapter)adapter).notifyDataSetChanged();
                    listView.invalidateViews();

                    // The empty label is shown only when the stored parent_channel_id is positive.
                    if (prefs.getLong("parent_channel_id", 0) > 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else
                        emptyText.setVisibility(View.GONE);
                } catch (Throwable t) {
                    Log.e("Rou", t.toString() + " " + t.getMessage() + " " + t.getStackTrace());
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Calls enableReceivers again when this receiver is triggered.
     */
    public static class SampleBootReceiver extends n0.a_2 {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Rou", "SampleBootReceiver onReceive: " + (intent != null ? intent.getAction() : "null"));
            enableReceivers(context);
        }
    }

    public static class AlarmReceiver extends n0.a_2 {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Rou", "AlarmReceiver onReceive!");
            updateLocation(context);
        }
    }

    public void showIFollowClicked(View v) {
        if (isNotSignedIn()) {
            showSignInDialog("");
            return;
        }
        // The query stays empty when no user profile is loaded.
        String query = "";
        if (currentUser != null)
            query = currentUser.getFollowing();
        filterText = "People who I follow:";
        new FollowersTask().execute(query);
    }

    public void showMyFollowersClicked(View v) {
        if (isNotSignedIn()) {
            showSignInDialog("");
            return;
        }
        String query = "";
        if (currentUser != null)
            query = currentUser.getFollowers();
        filterText = "My followers:";
        new FollowersTask().execute(query);
    }
}
