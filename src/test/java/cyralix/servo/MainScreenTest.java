/*
 * Drives the main screen through MainActivity against a ReplacementServer started for each test,
 * and reads the results from the static list MainActivity2.offers, the list's views, the shared
 * preferences and the server's storage. Each test first puts offers or filter values in storage or
 * the prefs, then calls start(), then waits with MainScreen.idleUntil, which runs the main
 * looper's posts until a condition holds or 20 s pass, because the screen fills its list from
 * background work. setUp points both static server addresses at the in-process server, clears
 * static fields left by earlier tests and places the device at the seed's position; tearDown ends
 * the activity before the server stops.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.EntityKey;
import app.model.UserProfile;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import offers.Offer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cyralix.offeria.R;
import server.ReplacementServer;

/** The main screen's jobs (issue 5) through MainActivity, with the replacement server in-process. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A fresh server for each test, so offers one test adds are never listed in another.
     */
    private ReplacementServer server;
    /**
     * Stays null until a test calls start(); tearDown checks for that before ending the lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The "UserAccount" preferences, where the screen reads its filters and the signed-in account
     * and where the tests write them before start().
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the socket take any free port; getUrl then gives the address actually used,
        // which both app hosts are set to.
        server = ReplacementServer.start(0);
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        // These statics live as long as the test JVM, so values set by an earlier test are cleared
        // before each activity starts.
        MyApplication.flagS = MyApplication.flagR = MyApplication.flagQ = false;
        MyApplication.lastTimestamp = 0;
        // Must run before start(): the first search is made around the device's position, and the
        // seed offers lie around this point.
        MainScreen.placeDeviceAt(MainScreen.LAT, MainScreen.LON);
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0);
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy run only for tests that started an activity, and before the
        // server stops.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // first search begins here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Titles in the order MainActivity2.offers holds them, the same static list the tests compare
     * with the list adapter's count.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Offer offer : MainActivity2.offers) titles.add(offer.getTitle());
        return titles;
    }

    /**
     * True once exactly count offers are held, false after 20 s; an exact count means a list that
     * has already grown past the expected size does not pass.
     */
    private boolean listed(int count) throws InterruptedException {
        return MainScreen.idleUntil(() -> MainActivity2.offers.size() == count, 20000);
    }

    private ListView list() {
        return activity.findViewById(R.id.PlacesList);
    }

    /**
     * Throws NullPointerException if the id is not in the activity's current layout.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work the click posts has run before the test looks at its
        // effects.
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() {
        // Robolectric removes each intent it returns, so consecutive calls give the activities in
        // the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.PlacesListLabel)).getText().toString();
    }

    /** An offer stored on the server (as the app would add it), near the device. */
    private JsonObject addOffer(String title, int type, JsonObject creator) {
        JsonObject offer = new JsonObject();
        offer.addProperty("title", title);
        offer.addProperty("type", type);
        offer.addProperty("status", 0);
        // 0.01 degrees of latitude north of the device, roughly 0.7 miles, so every added offer
        // falls inside the default radius.
        offer.addProperty("latitude", MainScreen.LAT + 0.01);
        offer.addProperty("longitude", MainScreen.LON);
        offer.addProperty("creatorId", creator.getAsJsonObject("key").get("id").getAsString());
        // put returns the stored object, whose key the tests read back; later edits to it are what
        // the other tests rely on reaching the server.
        return server.storage.put("Offer", offer, null);
    }

    @Test
    public void theListShowsTheOffersNearTheUserAndATapOpensOne() throws Exception {
        start();
        // The seed's eight offers are within the default radius, nearest first; the banners are loaded.
        assertTrue(listed(8));
        // The first title after sorting by distance; 0.3 miles in the row's address below is that
        // offer's distance from the device.
        assertEquals("Mountain bike, barely used", titles().get(0));
        assertTrue(shown(R.id.elel1));
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adview)).getText().toString());
        // Each adapter item is a Map: placeName holds the title and the formatted price,
        // placeAddress the distance wrapped in a gray font tag.
        Map<?, ?> row = (Map<?, ?>) list().getAdapter().getItem(0);
        assertTrue(row.get("placeName").toString().contains("Mountain bike, barely used"));
        assertTrue(row.get("placeName").toString().contains("$250.00"));
        assertEquals("<font color=\"gray\">0.3 miles from here</font>", row.get("placeAddress"));
        // The row's picture is the first of the offer's pictures on the server (TicketService).
        ImageView icon = list().getChildAt(0).findViewById(R.id.place_Icon);
        // The row's picture arrives after a background fetch, so the test waits for the drawable
        // to become a BitmapDrawable.
        assertTrue(MainScreen.idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable, 20000));
        // The same Bitmap instance as MyApplication.bitmapCacheById holds under the offer's key
        // id, so the row shows the cached picture itself.
        assertSame(MyApplication.bitmapCacheById.get(MainActivity2.offers.get(0).getKey().getId()),
                ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // Tapping row 0 sets OfferDetailsActivity.currentOffer to that offer and starts the
        // details screen with hard_start true.
        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent details = nextStarted();
        assertEquals(OfferDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("hard_start", false));
        assertEquals("Mountain bike, barely used", OfferDetailsActivity.currentOffer.getTitle());
    }

    @Test
    public void theBottomOfTheListLoadsTheNextPageAndPullingDownStartsOver() throws Exception {
        JsonObject alan = server.storage.find("UserProfile", "name", "alan@gmail.example");
        // 8 seed offers plus these 30 make 38: a first page of 25 and a second page of 13.
        for (int i = 0; i < 30; i++) addOffer("Lamp " + i, 400, alan);
        start();
        assertTrue(listed(25));
        ListView list = list();
        // Row 24 is the last of the first page; selecting it and then reporting the scroll as idle
        // is what makes the screen ask for the next page.
        list.setSelection(24);
        ShadowLooper.idleMainLooper();
        // The listener registered on the list is called directly, so no real fling is needed.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // batch counts the pages asked for after the first, so 1 here means the second page is on
        // its way and 38 offers follow.
        assertEquals(1, MainActivity2.batch);
        assertTrue(listed(38));
        assertEquals(38, list().getAdapter().getCount());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // Reads SwipeRefreshLayout's private mListener to run a pull-to-refresh without a gesture;
        // if the library renames the field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh empties the offers at once, before the new first page arrives; batch returns
        // to 0 with it.
        assertEquals(0, MainActivity2.offers.size());
        assertTrue(listed(25));
        assertEquals(0, MainActivity2.batch);
    }

    @Test
    public void aTileFiltersTheListAndTheHeaderOpensTheFilters() throws Exception {
        start();
        assertTrue(listed(8));
        // The home button opens the panel of category tiles, elelButtons.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(shown(R.id.elelButtons));
        click(R.id.services);
        // The services tile stores its category, 200, in the prefs, which the next search reads.
        assertEquals(200, prefs.getInt("category_filter", 0));
        // Of the seed's offers only these two fall in that category, in this order.
        assertTrue(MainScreen.idleUntil(() -> titles().equals(List.of("Guitar lessons for beginners", "House cleaning")), 20000));
        assertTrue(shown(R.id.elel1));

        // The list's header opens the filter screen; batch is still 0 as no second page was
        // loaded.
        click(R.id.textView1);
        assertEquals(FilterActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, MainActivity2.batch);
    }

    @Test
    public void theMenuOpensTheAppsScreensAndActions() throws Exception {
        start();
        assertTrue(listed(8));
        // Each of the first three items starts one activity, which nextStarted takes in turn.
        shadowOf(activity).clickMenuItem(R.id.menuAbout);
        assertEquals(CrossfadeActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuPrivacyPolicy);
        assertEquals(ScreenSlideActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuSearchFilter);
        assertEquals(FilterActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menuShareApp);
        // The share item starts a chooser; the share intent it offers is its EXTRA_INTENT, whose
        // text holds the app's package id.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=cyralix.offeria"));
        shadowOf(activity).clickMenuItem(R.id.menuHelp);
        // Help shows a dialog instead of starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        // Refresh empties the offers immediately, then the eight seed offers are loaded again.
        assertEquals(0, MainActivity2.offers.size());
        assertTrue(listed(8));
    }

    @Test
    public void theDevicesNewPositionIsSavedToThePrefsAndTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An account saved at 40, -100, far from the device, so starting the screen has a moved
        // position to store.
        UserProfile ada = new UserProfile().setName("ada@gmail.example").setCreatorName("Ada").setSendSms(false)
                .setKey(new EntityKey().setId(7L)).setLatitude(40f).setLongitude(-100f);
        AppHelper.saveAccountToPrefs(prefs, ada);
        start();
        // The main screen enables the location receivers and saves the moved position at once.
        PackageManager pm = app.getPackageManager();
        // The alarm receiver's component is enabled by the screen when it starts.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, MainActivity2.AlarmReceiver.class)));
        // The prefs already hold the device's latitude right after start().
        assertEquals(37.42f, AppHelper.loadAccountFromPrefs(prefs).getLatitude(), 0.001f);
        // The account is not in the server's storage before; the wait ends once the screen's save
        // creates it there.
        assertTrue(MainScreen.idleUntil(() -> server.storage.find("UserProfile", "name", "ada@gmail.example") != null, 20000));
        assertEquals(37.42, server.storage.find("UserProfile", "name", "ada@gmail.example").get("latitude").getAsDouble(), 0.001);

        // After a boot the boot receiver (registered for BOOT_COMPLETED) does it again; the device has moved a mile.
        MainScreen.placeDeviceAt(MainScreen.LAT + 0.0145, MainScreen.LON);
        // The manifest must register the boot receiver for BOOT_COMPLETED; the test then calls its
        // onReceive as the system would after a boot.
        List<android.content.pm.ResolveInfo> boot = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(MainActivity2.SampleBootReceiver.class.getName(), boot.get(0).activityInfo.name);
        new MainActivity2.SampleBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // 37.42 + 0.0145 = 37.4345, the moved latitude.
        assertEquals(37.4345f, AppHelper.loadAccountFromPrefs(prefs).getLatitude(), 0.001f);
        // Above 37.43 can only be the new position, since the first save stored 37.42.
        assertTrue(MainScreen.idleUntil(() -> server.storage.find("UserProfile", "name", "ada@gmail.example")
                .get("latitude").getAsDouble() > 37.43, 20000));
    }

    @Test
    public void theMainScreenSetsARepeatingAlarmForTheLocationReceiver() throws Exception {
        start();
        // The alarm the screen scheduled on start: it repeats every 15 minutes and its
        // PendingIntent's saved intent names AlarmReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(MainActivity2.AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theSearchTakesItsFiltersFromThePrefs() throws Exception {
        // commit() writes synchronously, so the filters are in place before start() searches with
        // them.
        prefs.edit().putInt("number_of_miles", 10).putInt("category_filter", 400).putInt("condition_filter", 2)
                .putBoolean("only_with_photos", true).commit();
        start();
        // Goods (300-499) in condition 2 with a picture within 10 miles: the surfboard is 30 miles away.
        assertTrue(MainScreen.idleUntil(() -> titles().equals(List.of("Vintage record player")), 20000));

        // The first activity is ended so the second start reads the changed prefs and makes a new
        // search.
        controller.pause().stop().destroy();
        // An account stored under that e-mail key, with the key id the other-person filter names
        // below.
        JsonObject ada = server.storage.put("UserProfile", new JsonObject(), "ada@gmail.example");
        addOffer("Ada's kite", 400, ada);
        // clear() drops the earlier filters, so only the other-person filter applies and the list
        // holds that account's kite alone.
        prefs.edit().clear().putBoolean("only_another_persons_activity", true)
                .putLong("another_persons_account", ada.getAsJsonObject("key").get("id").getAsLong()).commit();
        start();
        assertTrue(MainScreen.idleUntil(() -> titles().equals(List.of("Ada's kite")), 20000));
    }

    @Test
    public void nothingMatchingShowsTheEmptyLabel() throws Exception {
        // No seed offer matches this description text, so the search returns nothing.
        prefs.edit().putString("description_filter", "bike lessons").commit();
        start();
        // The label is set only after the empty result arrives, hence the wait rather than a
        // direct check.
        assertTrue(MainScreen.idleUntil(() -> label().equals(activity.getString(R.string.noPlacesNearby)), 20000));
        assertTrue(shown(R.id.PlacesListLabel));
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void theChannelsButtonListsTheChannelsAndATapListsAChannelsOwnOffers() throws Exception {
        JsonObject ada = server.storage.put("UserProfile", new JsonObject(), "ada@gmail.example");
        JsonObject shop = addOffer("Ada's Shop", 500, ada);
        // This offer, with status 500 and at the device's own position, is the one the channels
        // button lists.
        shop.addProperty("status", 500);
        shop.addProperty("latitude", MainScreen.LAT);
        shop.addProperty("longitude", MainScreen.LON);
        JsonObject kite = addOffer("Kite", 400, ada);
        // channelId is the owner's account id, linking the kite to that account's channel.
        kite.addProperty("channelId", ada.getAsJsonObject("key").get("id").getAsString());
        start();
        // The eight seed offers plus the two added here.
        assertTrue(listed(10));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        click(R.id.channels);
        assertTrue(MainScreen.idleUntil(() -> titles().equals(List.of("Ada's Shop")), 20000));

        // Tapping the channel stores its owner's id as parent_channel_id, which the next search
        // filters by.
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertEquals(ada.getAsJsonObject("key").get("id").getAsLong(), prefs.getLong("parent_channel_id", 0));
        // The channel's own offer on top, then the offers in the channel, whatever their category.
        assertTrue(MainScreen.idleUntil(() -> titles().equals(List.of("Ada's Shop", "Kite")), 20000));
        // The label names the channel's own offer before the colon.
        assertEquals("Ada's Shop's offerings:", label());
    }

    @Test
    public void aRowReusedBeforeItsPictureArrivesKeepsThePictureOfItsNewId() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTasks are queued in fetches instead of run, so the test decides in which order the
        // two picture loads complete.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Negated Ticket ids, the form person-picture ids take in MyApplication.sentIds.
        long first = -server.storage.all("Ticket").get(0).getAsJsonObject("key").get("id").getAsLong();
        long second = -server.storage.all("Ticket").get(1).getAsJsonObject("key").get("id").getAsLong();
        // Person pictures, as the followers list registers them.
        MyApplication.sentIds.addAll(List.of(first, second));
        ImageView row = new ImageView(RuntimeEnvironment.getApplication());
        // The same ImageView is bound to first and then to second, as a list row is when it is
        // recycled for another person.
        PlaceViewBinder.loadTicketImage(row, first, false);
        PlaceViewBinder.loadTicketImage(row, second, false);
        // The second load completes first, then the older first load; the row must still show
        // second's bitmap, not the last one to arrive.
        fetches.get(1).run();
        ShadowLooper.idleMainLooper();
        fetches.get(0).run();
        ShadowLooper.idleMainLooper();
        assertSame(MyApplication.bitmapCacheById.get(second), ((BitmapDrawable) row.getDrawable()).getBitmap());
    }

    @Test
    public void signedOutAnActionThatNeedsAnAccountAsksToSignIn() throws Exception {
        start();
        // Find People needs an account; with none saved the screen asks to sign in, and its
        // positive button starts SplashActivity.
        shadowOf(activity).clickMenuItem(R.id.menuFindPeople);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
