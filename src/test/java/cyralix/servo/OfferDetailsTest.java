/*
 * Robolectric tests that drive the offer details screen end to end against an in-process
 * ReplacementServer, whose storage the helpers seed directly as JSON entities. setUp starts the
 * server, points the app's static URLs at it, clears the static bitmap and pending-id caches,
 * makes AsyncTask work run inline, fixes the device location and builds MainActivity. open() runs
 * a real SearchApi query, puts the results in MainActivity2.offers, taps the first row of the main
 * list and builds OfferDetailsActivity from the intent that the tap starts. Tests then inspect
 * views, menus, dialogs, shared preferences and server storage. Static fields on MyApplication,
 * MainActivity2 and OfferDetailsActivity carry over between tests, so each test depends on setUp
 * resetting them.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import api.SearchApi;
import app.model.UserProfile;
import cyralix.offeria.R;
import offers.Offer;
import server.ReplacementServer;

/** The offer screen opened from the main list, with the replacement server in-process (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailsTest {
    /**
     * Computed once, when the class loads, as 10,000,000 ms before that moment. Offers are stamped
     * with it so the creator sees the renew button, and so a renewed timestamp must be strictly
     * larger (see the role test).
     */
    private static final long OLD = System.currentTimeMillis() - 10_000_000L;
    /**
     * A fresh server is started in setUp and stopped in tearDown, so stored entities never leak
     * into the next test.
     */
    private ReplacementServer server;
    private MainActivity main;
    /**
     * Set by open() to the controller of the last details screen it built, so a test can drive
     * that screen's pause, stop and destroy.
     */
    private ActivityController<OfferDetailsActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The URL is read back from the running server rather than built from the argument.
        server = ReplacementServer.start(0);
        // Both static URLs are reassigned on every run because tests that point serverUrl at an
        // unreachable address would otherwise break the tests that follow.
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        // Static caches survive between tests, so a bitmap or pending id left from an earlier test
        // could satisfy the cache assertions here.
        MyApplication.bitmapCacheById.clear();
        MyApplication.pendingIds.clear();
        // Running each AsyncTask inline means a network load has finished and posted its result by
        // the time the triggering call returns. The map tests swap in a queue to control when that
        // work runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Location here = new Location("gps");
        here.setLatitude(37.42);
        here.setLongitude(-122.08);
        // The location is pushed into the singleton before MainActivity is built, so the main
        // screen already has a position. It equals the seed offers' coordinates, which keeps them
        // within search range.
        LocationProvider.getInstance().onLocationChanged(here);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Parses the JSON and stores it under the given kind, with null as the third argument, unlike
     * account(). Returns the stored entity so id() can read the key the storage assigned.
     */
    private JsonObject store(String kind, String json) {
        return server.storage.put(kind, JsonParser.parseString(json).getAsJsonObject(), null);
    }

    /**
     * Reads key.id from the stored entity's JSON, which is the numeric id that the app's offer and
     * profile keys carry.
     */
    private static long id(JsonObject entity) {
        return entity.getAsJsonObject("key").get("id").getAsLong();
    }

    /**
     * Email and name are concatenated into the JSON unescaped, so a quote in either would break
     * the parse. The profile sits close to the fixed device location.
     */
    private long account(String email, String name) {
        JsonObject profile = JsonParser.parseString("{\"name\": \"" + email + "\", \"creatorName\": \"" + name
                + "\", \"sendSms\": false, \"latitude\": 37.43, \"longitude\": -122.09}").getAsJsonObject();
        return id(server.storage.put("UserProfile", profile, email));
    }

    /**
     * No helper creates this account before the first call, so the profile must already be in
     * server storage. Tests that call signIn with this email add another profile carrying the same
     * name.
     */
    private long alan() {
        return id(server.storage.find("UserProfile", "name", "alan@gmail.example"));
    }

    /** Signs the account in on the device as the sign-in screens leave it: saved in the "UserAccount" prefs. */
    private long signIn(String email, String name) throws Exception {
        long id = account(email, name);
        // Round-trips the stored JSON through the client library's Gson factory, so the prefs hold
        // the same fields the server has, including the assigned key.
        UserProfile profile = GsonFactory.getDefaultInstance().fromString(server.storage.get("UserProfile", id).toString(), UserProfile.class);
        // The screens read the signed-in user from these prefs, so switching accounts in a test is
        // only a matter of saving a different profile here.
        AppHelper.saveAccountToPrefs(main.getSharedPreferences("UserAccount", Context.MODE_PRIVATE), profile);
        return id;
    }

    /**
     * The description holds one phone number and one web address so the link tests find exactly
     * two spans. A price of 100.0 gives "Price: $100.00". creatorId and timestamp are stored as
     * strings.
     */
    private long offer(String title, int type, long creator, long timestamp) {
        return id(store("Offer", "{\"title\": \"" + title + "\", \"description\": \"Nice and cheap, call 555-123-4567 or see www.shop.example.com\","
                + " \"type\": " + type + ", \"price\": 100.0, \"latitude\": 37.42, \"longitude\": -122.08, \"creatorId\": \"" + creator
                + "\", \"creatorName\": \"Alan Turing\", \"timestamp\": \"" + timestamp + "\"}"));
    }

    /**
     * Stores a Participation with selectionUpdate set to true. The selected flag decides whether
     * the bid is placed ahead of the others when sorted.
     */
    private void bid(long offer, long account, double amount, boolean selected) {
        store("Participation", "{\"offerId\": \"" + offer + "\", \"participantId\": \"" + account + "\", \"amount\": " + amount
                + ", \"selected\": " + selected + ", \"selectionUpdate\": true}");
    }

    /** Puts the offers the search finds for the title in the main list, taps the first, and opens the intent that sends. */
    private OfferDetailsActivity open(String title) throws Exception {
        SearchApi api = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
        // The search runs through the real client against the in-process server. Its results
        // replace the static list that the main screen's list shows, so row 0 is the first hit for
        // the title.
        MainActivity2.offers = new ArrayList<>(api.searchOffers(0, 10, 37.42, -122.08, 0, title, 0).execute().getItems());
        return open();
    }

    private OfferDetailsActivity open() {
        ((ListView) main.findViewById(R.id.PlacesList)).performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // Keeps the controller in screen. setup() runs the screen through create, start and
        // resume.
        OfferDetailsActivity details = (screen = Robolectric.buildActivity(OfferDetailsActivity.class, intent)).setup().get();
        // Idling runs the UI work that the inline loads posted, so views hold the loaded offer
        // before any assertion.
        ShadowLooper.idleMainLooper();
        return details;
    }

    private static String text(OfferDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static boolean shown(OfferDetailsActivity details, int id) {
        return details.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Maps participants to their creatorName in list order, so assertions compare the sort order
     * shown on screen.
     */
    private static List<String> names(List<UserProfile> people) {
        List<String> names = new ArrayList<>();
        for (UserProfile person : people) names.add(person.getCreatorName());
        return names;
    }

    @Test
    public void tappingAnOfferInTheMainListShowsItsDetailsPhotosAndBids() throws Exception {
        long ada = signIn("ada@gmail.example", "Ada Lovelace");
        long bike = offer("Road bike", 400, alan(), OLD);
        // The new ticket copies the picture data of the first stored ticket, so this offer has
        // exactly one photo.
        store("Ticket", "{\"offerId\": \"" + bike + "\", \"picture\": \"" + server.storage.all("Ticket").get(0).get("picture").getAsString() + "\"}");
        bid(bike, ada, 90, false);
        OfferDetailsActivity details = open("Road bike");

        assertTrue(text(details, R.id.PlacesNameLabel).contains("Road bike"));
        Spanned description = (Spanned) ((TextView) details.findViewById(R.id.descriptionLabel1)).getText();
        URLSpan[] links = description.getSpans(0, description.length(), URLSpan.class);
        assertEquals("tel:5551234567", links[0].getURL());
        assertEquals("http://www.shop.example.com", links[1].getURL());
        String facts = text(details, R.id.descriptionLabel2);
        // The facts text itself is the failure message, so a mismatch shows the whole string.
        assertTrue(facts, facts.contains("Price: $100.00") && facts.contains("Category: Selling Goods") && facts.contains("Location: "));
        assertEquals("Alan Turing", text(details, R.id.creatorName));
        assertTrue(text(details, R.id.StatusLabel).contains("I am a bidder!"));
        // The photo list: one picture, fetched through PlaceViewBinder by its ticket id.
        assertEquals("1 image(s):", text(details, R.id.RecommendationListLabel));
        assertEquals(1, ((ListView) details.findViewById(R.id.RecommendationsList)).getAdapter().getCount());
        // Photos are cached under the negative of their ticket's key id. A non-null entry proves
        // the list's binder fetched the picture.
        assertNotNull(MyApplication.bitmapCacheById.get(-details.photos.get(0).getKey().getId()));
        // The participants: the creator first, then the bid.
        assertEquals(List.of("Alan Turing", "Ada Lovelace"), names(details.participants));
        assertEquals(2, ((ListView) details.findViewById(R.id.ParticipantsList)).getAdapter().getCount());
    }

    @Test
    public void eachOfElevenLinksInADescriptionGoesToItsOwnAddress() throws Exception {
        String description = "";
        // Builds "ashop.com bshop.com ... kshop.com ", eleven addresses from 'a' to 'k', each
        // followed by a space.
        for (char shop = 'a'; shop <= 'k'; shop++) description += shop + "shop.com ";
        // Changes the stored offer's description in place after storing it and before searching,
        // so the search returns the eleven-link text.
        server.storage.get("Offer", offer("Road bike", 400, alan(), OLD)).addProperty("description", description);
        Spanned text = (Spanned) ((TextView) open("Road bike").findViewById(R.id.descriptionLabel1)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(11, links.length);
        // With eleven spans, the i-th span must point at the i-th address. This fails if spans are
        // reordered or two addresses collapse into one link.
        for (int i = 0; i < 11; i++) assertEquals("http://www." + (char) ('a' + i) + "shop.com", links[i].getURL());
    }

    @Test
    public void tappingAPhotoShowsItInTheScreensViewerAndBackClosesIt() throws Exception {
        long bike = offer("Road bike", 400, alan(), OLD);
        store("Ticket", "{\"offerId\": \"" + bike + "\", \"picture\": \"" + server.storage.all("Ticket").get(0).get("picture").getAsString() + "\"}");
        OfferDetailsActivity details = open("Road bike");
        ListView photos = details.findViewById(R.id.RecommendationsList);
        // Passes a real row view from getView, unlike the null view used on the main list.
        photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(shown(details, R.id.imageViewFloat));
        // The viewer holds the very bitmap instance from the cache, not a decoded copy.
        assertSame(MyApplication.bitmapCacheById.get(-details.photos.get(0).getKey().getId()), details.thumbBitmap);
        ImageView viewer = details.findViewById(R.id.imageViewFloat);
        // The shown bitmap is as wide as the viewer, so the picture is scaled to the viewer's
        // width.
        assertEquals(viewer.getWidth(), ((BitmapDrawable) viewer.getDrawable()).getBitmap().getWidth());
        // Back must close the viewer and leave the activity running, which the isFinishing check
        // proves.
        details.onBackPressed();
        assertFalse(shown(details, R.id.imageViewFloat));
        assertFalse(details.isFinishing());
    }

    /** Alan's chess club, near the seed offers, with Grace taking part. */
    private void chessClubWithGrace() throws Exception {
        // Offer type 600 is the group that the map tests open.
        long group = offer("Chess club", 600, alan(), OLD);
        // The stored profile is changed in place, moving the creator's position so his pin is
        // drawn at a spot of its own.
        server.storage.find("UserProfile", "name", "alan@gmail.example").addProperty("latitude", 37.41);
        server.storage.find("UserProfile", "name", "alan@gmail.example").addProperty("longitude", -122.07);
        // A zero-amount participation is how the participant joins the group.
        bid(group, account("grace@gmail.example", "Grace Hopper"), 0, false);
    }

    @Test
    public void aGroupShowsItsParticipantsOnTheMapAndATappedMarkerOpensItsInfoWindow() throws Exception {
        chessClubWithGrace();
        // As on a phone, the map is ready before the participants arrive from the server: the code draws them then.
        List<Runnable> network = new ArrayList<>();
        // Queues the loads instead of running them, so open() returns with the screen laid out and
        // the map ready, but no participants yet.
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        OfferDetailsActivity details = open("Chess club");
        // Inline running is restored before the queue is drained, so work started by a queued task
        // runs at once instead of being added to the list during the loop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : network) task.run();
        ShadowLooper.idleMainLooper();

        View map = details.findViewById(R.id.map);
        ArrayList<View> pins = new ArrayList<>();
        // Markers carry their participant's email as content description. findViewsWithText
        // appends to the list, so the second search brings the count to two.
        map.findViewsWithText(pins, "grace@gmail.example", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, pins.size());
        map.findViewsWithText(pins, "alan@gmail.example", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, pins.size());
        // pins.get(0) is the participant's marker, because it was found first.
        pins.get(0).performClick();
        ArrayList<View> windows = new ArrayList<>();
        map.findViewsWithText(windows, "info window", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, windows.size());
        View window = windows.get(0);
        assertTrue(((TextView) window.findViewById(R.id.title)).getText().toString().contains("grace@gmail.example"));
        assertEquals("Click here to contact this participant", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        // Contacting needs a signed-in user.
        window.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please sign in to join"));
        // A second tap on the marker closes its window.
        pins.get(0).performClick();
        windows.clear();
        map.findViewsWithText(windows, "info window", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(0, windows.size());
    }

    @Test
    public void participantsThatArriveBeforeTheScreenIsLaidOutAreStillPutOnTheMap() throws Exception {
        chessClubWithGrace();
        SearchApi api = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
        MainActivity2.offers = new ArrayList<>(api.searchOffers(0, 10, 37.42, -122.08, 0, "Chess club", 0).execute().getItems());
        List<Runnable> network = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(network::add);
        ((ListView) main.findViewById(R.id.PlacesList)).performItemClick(null, 0, 0);
        // Only create() runs, so the screen is never started, resumed or laid out before the
        // queued loads deliver participants.
        OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, shadowOf(main).getNextStartedActivity()).create().get();
        // Runs what create() posted before the network work runs, so the participants arrive after
        // that.
        ShadowLooper.idleMainLooper();
        for (Runnable task : network) task.run();
        ShadowLooper.idleMainLooper();

        ArrayList<View> pins = new ArrayList<>();
        // The text search matches any content description containing "@gmail.example", so both
        // markers count.
        details.findViewById(R.id.map).findViewsWithText(pins, "@gmail.example", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(2, pins.size());
    }

    @Test
    public void tiltingThePhoneFlipsThroughFivePhotosAndATapRestoresTheList() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The sensors are registered with the shadow manager before the screen opens, so the
        // activity finds them when it registers its listeners.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(compass);
        long lamp = offer("Desk lamp", 400, alan(), OLD);
        String picture = server.storage.all("Ticket").get(0).get("picture").getAsString();
        // Five tickets for the lamp. The final label asserts "5 image(s):".
        for (int i = 0; i < 5; i++) store("Ticket", "{\"offerId\": \"" + lamp + "\", \"picture\": \"" + picture + "\"}");
        OfferDetailsActivity details = open("Desk lamp");

        ImageView tilt = details.findViewById(R.id.IV3D);
        // One compass reading is sent before any accelerometer event, so orientation can be
        // computed from the first tilt.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {0, 30, -30}).build());
        for (int roll : new int[] {30, -30}) {
            double radians = Math.toRadians(roll);
            // Gravity rotated by the roll angle: for 30° x = -9.81·sin 30° ≈ -4.905 and z ≈ 8.496,
            // while for -30° x becomes +4.905.
            float[] gravity = {(float) (-9.81 * Math.sin(radians)), 0, (float) (9.81 * Math.cos(radians))};
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, gravity).build());
            assertEquals(View.VISIBLE, tilt.getVisibility());
            // A positive roll shows the last of the five photos (index 4) and a negative roll
            // shows the first (index 0).
            int shown = roll > 0 ? 4 : 0;
            assertSame(MyApplication.bitmapCacheById.get(-details.photos.get(shown).getKey().getId()),
                    ((BitmapDrawable) tilt.getDrawable()).getBitmap());
        }
        // While tilting, the photo list is hidden and its label switches to a tilt hint.
        assertFalse(shown(details, R.id.RecommendationsList));
        assertTrue(text(details, R.id.RecommendationListLabel).startsWith("Tilt your phone"));

        tilt.performClick();
        assertFalse(shown(details, R.id.IV3D));
        assertTrue(shown(details, R.id.RecommendationsList));
        assertEquals("5 image(s):", text(details, R.id.RecommendationListLabel));
    }

    @Test
    public void theMenuCopiesSharesReportsAndCalculates() throws Exception {
        signIn("ada@gmail.example", "Ada Lovelace");
        long bike = offer("Road bike", 400, alan(), OLD);
        OfferDetailsActivity details = open("Road bike");

        shadowOf(details).clickMenuItem(R.id.menuClipboard);
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds "OfferiaID:" followed by the offer's key id.
        assertEquals("OfferiaID:" + bike, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(details).clickMenuItem(R.id.menuShareOffer);
        // Sharing starts a chooser, and the real share intent rides inside it as EXTRA_INTENT.
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Road bike"));
        shadowOf(details).clickMenuItem(R.id.menuFacebookShare);
        share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The second share carries a web link that ends in the offer id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://offers.example/offeria.html?id=" + bike));

        shadowOf(details).clickMenuItem(R.id.menuShowCalculator);
        android.app.Dialog calculator = ShadowDialog.getLatestDialog();
        ((EditText) calculator.findViewById(R.id.calculatorEditText)).setText("12*3+0.5");
        // Calls the calculator handler directly with a null view, so the handler must read only
        // the dialog's fields. 12*3+0.5 = 36.5, shown with two decimals.
        details.useCalculator(null);
        assertEquals("36.50", ((TextView) calculator.findViewById(R.id.textView7)).getText().toString());

        shadowOf(details).clickMenuItem(R.id.menuReportOffer);
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.description)).setText("Too short");
        // Text this short is rejected and the dialog stays open. The longer text below is
        // accepted.
        report.findViewById(R.id.update).performClick();
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.description)).setText("This looks like a stolen bike to me.");
        report.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(report.isShowing());
        // A report leaves an EmailMessage entity in storage with a fixed recipient and the typed
        // text in its body.
        JsonObject mail = server.storage.all("EmailMessage").get(0);
        assertEquals("reports@mail.example", mail.get("recipient").getAsString());
        assertTrue(mail.get("body").getAsString().contains("This looks like a stolen bike to me."));
    }

    @Test
    public void leavingTheScreenAsksForNoPermissionAndClosesTheCalculator() throws Exception {
        offer("Road bike", 400, alan(), OLD);
        OfferDetailsActivity details = open("Road bike");
        shadowOf(details).clickMenuItem(R.id.menuShowCalculator);
        android.app.Dialog calculator = ShadowDialog.getLatestDialog();
        // May be null if nothing was requested. Identity is compared after pausing.
        Object asked = shadowOf(details).getLastRequestedPermission();

        screen.pause();
        // Pausing must not request any new permission.
        assertSame(asked, shadowOf(details).getLastRequestedPermission());
        screen.stop().destroy();
        // Destroying the screen dismisses the calculator dialog it opened.
        assertFalse(calculator.isShowing());
    }

    @Test
    public void followersAreListedAndATapShowsThatPersonsOffersOnTheMainScreen() throws Exception {
        long ada = signIn("ada@gmail.example", "Ada Lovelace");
        UserProfile me = AppHelper.loadAccountFromPrefs(main.getSharedPreferences("UserAccount", 0));
        // setPeopleFollowingMe returns the profile, so it is saved straight back. Id lists are
        // comma-prefixed strings, as the wishlist and subscribedPeople checks show.
        AppHelper.saveAccountToPrefs(main.getSharedPreferences("UserAccount", 0), me.setPeopleFollowingMe("," + alan()));
        // The signed-in user is the offer's creator here, which is the case these follower menu
        // tests cover.
        offer("Road bike", 400, ada, OLD);
        OfferDetailsActivity details = open("Road bike");

        shadowOf(details).clickMenuItem(R.id.menuPeopleFollowingMe);
        ShadowLooper.idleMainLooper();
        android.app.Dialog followers = ShadowDialog.getLatestDialog();
        ListView list = followers.findViewById(R.id.FollowersList);
        assertEquals(1, list.getAdapter().getCount());
        // Clicks the row view itself, as a tap on it would.
        list.getAdapter().getView(0, null, list).performClick();
        // The follower's account is handed to the main screen through a static field and a pref
        // flag, and then MainActivity is started.
        assertEquals(Long.valueOf(alan()), MainActivity2.anotherPersonsAccount.getKey().getId());
        assertTrue(main.getSharedPreferences("UserAccount", 0).getBoolean("only_another_persons_activity", false));
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wishlistingAnExternalOfferAddsItToTheServerFirst() throws Exception {
        signIn("ada@gmail.example", "Ada Lovelace");
        // An external offer with no key and not in storage, carrying only a product URL, an empty
        // image list and a status.
        Offer external = new Offer().setTitle("Walmart blender").setType(400).setLatitude(37.42f).setLongitude(-122.08f)
                .setUrl("https://www.walmart.com/ip/1234").setTimestamp(OLD).setImageUrls("").setStatus(0);
        MainActivity2.offers = new ArrayList<>(List.of(external));
        // Skips the search because MainActivity2.offers is set directly.
        OfferDetailsActivity details = open();

        shadowOf(details).clickMenuItem(R.id.menuWishlist);
        ShadowLooper.idleMainLooper();
        // Wishlisting first stores the offer on the server. The screen's static currentOffer then
        // takes the new key, and that id is appended to the wishlist pref.
        JsonObject added = server.storage.find("Offer", "title", "Walmart blender");
        assertNotNull(added);
        assertEquals(Long.valueOf(id(added)), OfferDetailsActivity.currentOffer.getKey().getId());
        assertEquals("," + id(added), AppHelper.loadAccountFromPrefs(main.getSharedPreferences("UserAccount", 0)).getWishlist());
        assertTrue(text(details, R.id.StatusLabel).contains("In My Wishlist"));
    }

    @Test
    public void aBidderShowsAndHidesBidsRefreshesFollowsTheCreatorAndGoesBack() throws Exception {
        long ada = signIn("ada@gmail.example", "Ada Lovelace");
        long bike = offer("Road bike", 400, alan(), OLD);
        bid(bike, ada, 90, false);
        OfferDetailsActivity details = open("Road bike");

        assertEquals("Show Bids", text(details, R.id.showHideBidsButton));
        details.findViewById(R.id.showHideBidsButton).performClick();
        // elel1 is the bids area that this button shows and hides.
        assertTrue(shown(details, R.id.elel1));
        assertEquals("Hide Bids", text(details, R.id.showHideBidsButton));
        details.findViewById(R.id.showHideBidsButton).performClick();
        // Hiding does not finish at once. Idling the looper for one second runs the delayed work
        // before the check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(shown(details, R.id.elel1));

        // The new bid is stored after the screen loaded. The refresh button must fetch it, and it
        // sorts above the lower 90 bid.
        bid(bike, account("grace@gmail.example", "Grace Hopper"), 95, false);
        details.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Alan Turing", "Grace Hopper", "Ada Lovelace"), names(details.participants));

        details.findViewById(R.id.toggleButton).performClick();
        // The pref updates as soon as the button is pressed, while the server copy needs the
        // posted work to run.
        assertEquals("Unfollow", text(details, R.id.toggleButton));
        assertEquals("," + alan(), AppHelper.loadAccountFromPrefs(main.getSharedPreferences("UserAccount", 0)).getSubscribedPeople());
        ShadowLooper.idleMainLooper();
        assertEquals("," + alan(), server.storage.get("UserProfile", ada).get("subscribedPeople").getAsString());
        details.findViewById(R.id.toggleButton).performClick();
        assertEquals("Follow", text(details, R.id.toggleButton));

        // Home navigates up: it starts MainActivity and finishes this screen.
        shadowOf(details).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void aBidOnAnOfferOfAKindOutsideTheCategoryListIsPlaced() throws Exception {
        long ada = signIn("ada@gmail.example", "Ada Lovelace");
        long bike = offer("Road bike", 400, alan(), OLD);
        // Type 400 is not in the form's category list, yet the bid dialog still works for it.
        open("Road bike").findViewById(R.id.addParticipantButton).performClick();
        android.app.Dialog bid = ShadowDialog.getLatestDialog();
        ((EditText) bid.findViewById(R.id.totalAmount)).setText("90");
        bid.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        // The participation is found by offerId stored as a string, matching how the helpers store
        // it.
        JsonObject placed = server.storage.find("Participation", "offerId", String.valueOf(bike));
        assertEquals(ada, placed.get("participantId").getAsLong());
        assertEquals(90, placed.get("amount").getAsInt());
    }

    /** Add Offer in the main screen's menu, then the screen that it opens. */
    private OfferDetailsActivity addOffer() {
        // The menu item runs its work through posted UI tasks, so the looper is idled before
        // reading the started intent.
        shadowOf(main).clickMenuItem(R.id.menuAddOffer);
        ShadowLooper.idleMainLooper();
        OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    @Test
    public void addOfferFromTheMainMenuAddsAnOfferOfTheUserAndOpensItForItsCreator() throws Exception {
        long ada = signIn("ada@gmail.example", "Ada Lovelace");
        OfferDetailsActivity details = addOffer();
        // The new offer is found by the creator's email in userName, and its creatorId is the
        // signed-in account.
        JsonObject added = server.storage.find("Offer", "userName", "ada@gmail.example");
        assertEquals(ada, added.get("creatorId").getAsLong());
        assertEquals(Long.valueOf(id(added)), OfferDetailsActivity.currentOffer.getKey().getId());
        // The creator sees the edit and delete buttons but not the floating action button.
        assertTrue(shown(details, R.id.addBillButton));
        assertTrue(shown(details, R.id.deleteOfferButton));
        assertFalse(shown(details, R.id.fab));
    }

    @Test
    public void aNewOfferIsSavedWithTheCategoryPickedOnItsForm() throws Exception {
        signIn("ada@gmail.example", "Ada Lovelace");
        addOffer().findViewById(R.id.addBillButton).performClick();
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        Spinner categories = form.findViewById(R.id.categorySpinner);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Picks the category by its label. The assertion below shows that "Books" is saved as type
        // 413.
        categories.setSelection(((ArrayAdapter<String>) categories.getAdapter()).getPosition("Books"));
        ((EditText) form.findViewById(R.id.titleEdit)).setText("Bookshelf");
        ((EditText) form.findViewById(R.id.description)).setText("Pine bookshelf with five shelves.");
        form.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(413, server.storage.find("Offer", "title", "Bookshelf").get("type").getAsInt());
    }

    /** The creator's Edit on the offer's screen, with pictures picked from the gallery. */
    private android.app.Dialog editWithPhotos(OfferDetailsActivity details, int count) throws Exception {
        // Granted up front so the picker opens without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.findViewById(R.id.addBillButton).performClick();
        android.app.Dialog form = ShadowDialog.getLatestDialog();
        // Opens the gallery picker with startActivityForResult, and its request is answered below.
        form.findViewById(R.id.addExistingPhoto).performClick();
        ClipData pictures = null;
        for (int i = 0; i < count; i++) {
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // Writes a real 40×30 PNG into the cache directory so the screen can decode each
                // picked file.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // The first file creates the ClipData with an empty label, and each later file is
            // added as an item. count must be at least one or pictures stays null.
            if (pictures == null) pictures = ClipData.newRawUri("", Uri.fromFile(picture));
            else pictures.addItem(new ClipData.Item(Uri.fromFile(picture)));
        }
        Intent picked = new Intent();
        picked.setClipData(pictures);
        // Returns the picked files as the result of the very request the activity started.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        return form;
    }

    @Test
    public void anEditKeepsAKindOutsideTheCategoryListAndAddsPhotosUpToTheLimit() throws Exception {
        signIn("alan@gmail.example", "Alan Turing");
        long bike = offer("Road bike", 400, alan(), OLD);
        String picture = server.storage.all("Ticket").get(0).get("picture").getAsString();
        // Four existing photos plus three picked ones would make seven, yet five are stored, so
        // the edit adds photos only up to that count.
        for (int i = 0; i < 4; i++) store("Ticket", "{\"offerId\": \"" + bike + "\", \"picture\": \"" + picture + "\"}");
        OfferDetailsActivity details = open("Road bike");
        editWithPhotos(details, 3).findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        // The kind is kept as 400 even though the form's category list does not contain it.
        assertEquals(400, server.storage.get("Offer", bike).get("type").getAsInt());
        assertEquals(5, server.storage.all("Ticket").stream().filter(t -> t.get("offerId").getAsLong() == bike).count());
    }

    @Test
    public void aFailedPhotoUploadOrDeleteLeavesTheCreatorOnTheScreenAndSaysSo() throws Exception {
        signIn("alan@gmail.example", "Alan Turing");
        offer("Road bike", 400, alan(), OLD);
        OfferDetailsActivity details = open("Road bike");
        android.app.Dialog form = editWithPhotos(details, 1);
        // Points uploads at an address the test expects to fail, after the pictures are picked and
        // before saving.
        MyApplication.serverUrl = "http://localhost:1";
        form.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        // After the failed save the edit button is enabled again, so the creator can retry.
        assertTrue(details.findViewById(R.id.addBillButton).isEnabled());

        details.findViewById(R.id.deleteOfferButton).performClick();
        // Confirms the delete dialog. The delete fails against the same address and the screen
        // stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(details.isFinishing());
        assertEquals("The offer could not be deleted.  Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whatTheViewerSeesFollowsTheirRole() throws Exception {
        // Creates the account without signing in, so the first view is signed out.
        long ada = account("ada@gmail.example", "Ada Lovelace");
        long bike = offer("Road bike", 400, alan(), OLD);
        bid(bike, ada, 90, false);

        // Signed out: no owner buttons, no bids button; a bid asks to sign in.
        OfferDetailsActivity details = open("Road bike");
        assertFalse(shown(details, R.id.deleteOfferButton) || shown(details, R.id.addBillButton) || shown(details, R.id.showHideBidsButton));
        assertTrue(shown(details, R.id.contactLinearLayout));
        details.findViewById(R.id.addParticipantButton).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Please sign in to place a bid"));

        // A bidder: marked as one, may see the bids, has the bid button.
        signIn("ada@gmail.example", "Ada Lovelace");
        details = open("Road bike");
        assertTrue(text(details, R.id.StatusLabel).contains("I am a bidder!"));
        assertTrue(shown(details, R.id.showHideBidsButton) && shown(details, R.id.fab) && shown(details, R.id.contactLinearLayout));
        assertFalse(shown(details, R.id.deleteOfferButton));

        // The creator of an old offer: edit, delete and renew, no bid or contact buttons.
        signIn("alan@gmail.example", "Alan Turing");
        details = open("Road bike");
        assertTrue(shown(details, R.id.deleteOfferButton) && shown(details, R.id.addBillButton) && shown(details, R.id.renewButton));
        assertFalse(shown(details, R.id.addParticipantButton) || shown(details, R.id.fab) || shown(details, R.id.contactLinearLayout));
        assertFalse(text(details, R.id.StatusLabel).contains("I am a bidder!"));
        // Renewing sets renewed, moves the timestamp past OLD and disables the button so it cannot
        // be pressed twice.
        details.findViewById(R.id.renewButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(server.storage.get("Offer", bike).get("renewed").getAsBoolean());
        assertTrue(server.storage.get("Offer", bike).get("timestamp").getAsLong() > OLD);
        assertFalse(details.findViewById(R.id.renewButton).isEnabled());
    }

    @Test
    public void bidsAreSortedAndFilteredAsTheOfferTypeSays() throws Exception {
        long ada = account("ada@gmail.example", "Ada Lovelace");
        long grace = account("grace@gmail.example", "Grace Hopper"), edsger = account("edsger@gmail.example", "Edsger Dijkstra");
        signIn("alan@gmail.example", "Alan Turing");
        // Goods: the highest bid first, then the selected bid ahead of them, and the creator ahead of all.
        long bike = offer("Road bike", 400, alan(), OLD);
        bid(bike, ada, 50, false);
        bid(bike, grace, 120, false);
        bid(bike, edsger, 80, true);
        // Bids are 50, 120 and 80 with 80 selected: creator, selected 80, then 120 and 50 from
        // highest down.
        assertEquals(List.of("Alan Turing", "Edsger Dijkstra", "Grace Hopper", "Ada Lovelace"), names(open("Road bike").participants));
        // Sought services: the lowest bid first.
        long walker = offer("Dog walker", 100, alan(), OLD);
        bid(walker, grace, 30, false);
        bid(walker, edsger, 20, false);
        // Bids of 30 and 20 on type 100 are sorted lowest first, after the creator.
        assertEquals(List.of("Alan Turing", "Edsger Dijkstra", "Grace Hopper"), names(open("Dog walker").participants));
        // Services seen by a bidder: only the creator and their own bid.
        signIn("ada@gmail.example", "Ada Lovelace");
        bid(walker, ada, 35, false);
        // The signed-in bidder sees only the creator and their own bid, not the other two.
        assertEquals(List.of("Alan Turing", "Ada Lovelace"), names(open("Dog walker").participants));
    }

    @Test
    public void aFailedLoadSaysSo() throws Exception {
        offer("Road bike", 400, alan(), OLD);
        SearchApi api = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
        // The search runs while the server is reachable. Only the details screen's own loads meet
        // the broken address.
        MainActivity2.offers = new ArrayList<>(api.searchOffers(0, 10, 37.42, -122.08, 0, "Road bike", 0).execute().getItems());
        MyApplication.serverUrl = "http://localhost:1";
        OfferDetailsActivity details = open();
        assertEquals(details.getString(R.string.failedToRetrieveOffers), text(details, R.id.ParticipantsListLabel));
        assertEquals(details.getString(R.string.failedToRetrieveRecommendations), text(details, R.id.RecommendationListLabel));
        // With nothing loaded, the bids button stays disabled.
        assertFalse(details.findViewById(R.id.showHideBidsButton).isEnabled());
    }
}
