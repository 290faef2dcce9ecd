/*
 * Robolectric tests that drive MainActivity's people menu items and the other-person panel against
 * a local ReplacementServer. setUp starts the server and points MyApplication's server and
 * third-party host at it. It makes AsyncTasks run inline and fixes the device location. It stores
 * Ada on the server, already following Alan, and saves her as the account in prefs before building
 * MainActivity. Tests open dialogs through menu(), click with click(), and poll with waitUntil()
 * until the network results arrive. They then check toasts, views, the server's storage and the
 * account kept in MainActivity2.prefs. MainActivity2's static offers and anotherPersonsAccount
 * carry the shown page between the screen and the tests.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.model.UserProfile;
import cyralix.offeria.R;
import server.ReplacementServer;

/** The people jobs of the main screen, run through MainActivity against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    /**
     * Ada is the account the app runs as. Alan's profile is already in the server's storage, and
     * the fake contacts provider returns his address.
     */
    private static final String ADA = "ada@gmail.example", ALAN = "alan@gmail.example";
    private ReplacementServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Alan's stored profile entity, found in setUp. Its key id is the value that offers,
     * subscription lists and block lists refer to.
     */
    private JsonObject alan;

    /** The device's contacts: Alan, with his e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query ignores the URI, selection and order and returns the same single row. So
            // whichever contact the picker result names resolves to Alan's display name and
            // address.
            MatrixCursor cursor = new MatrixCursor(new String[] {Email.DISPLAY_NAME, Email.DATA});
            cursor.addRow(new Object[] {"Alan Turing", ALAN});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a single e-mail item, matching the Email content URI the
            // pick result carries.
            return Email.CONTENT_ITEM_TYPE;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted and ignored: insert returns null, and delete and update report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        // Replacing the executor runs each AsyncTask body on the thread that executes it, so
        // background work is not left on a separate pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Location here = new Location("gps");
        here.setLatitude(37.42);
        here.setLongitude(-122.08);
        // The LocationProvider singleton receives this fixed fix. Profiles at the same coordinates
        // then measure 0.0 from here, and the London coordinates in aContactTooFarAwayIsRefused
        // are far away.
        LocationProvider.getInstance().onLocationChanged(here);
        alan = server.storage.find("UserProfile", "name", ALAN);
        JsonObject ada = new JsonObject();
        ada.addProperty("name", ADA);
        ada.addProperty("creatorName", "Ada Lovelace");
        ada.addProperty("sendSms", false);
        ada.addProperty("regId", "ada-reg");
        // subscribedPeople is a comma-led list of ids, here ",<Alan's id>", so Ada follows exactly
        // Alan.
        ada.addProperty("subscribedPeople", "," + id(alan));
        // put returns the stored entity with its key. Its JSON is parsed into a UserProfile and
        // saved under the "UserAccount" prefs, so the app's account matches the server's record.
        AppHelper.saveAccountToPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0),
                GsonFactory.getDefaultInstance().fromString(server.storage.put("UserProfile", ada, ADA).toString(), UserProfile.class));
        // setup() takes the activity through create, start, resume and visible before the tests
        // touch its menu.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause();
        server.stop();
    }

    private static String id(JsonObject entity) {
        // Reads the id inside the entity's key object as a string, e.g. {"key":{"id":5}} gives
        // "5".
        return entity.getAsJsonObject("key").get("id").getAsString();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds. It idles the main looper each
        // round so posted callbacks can update the views. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private Dialog menu(int item) {
        // Clicking the menu item and idling the looper lets the item's dialog show before it is
        // fetched. For items that only toast, the returned dialog is whatever was shown last.
        shadowOf(activity).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Find People: looks the e-mail up; a found person's offers fill the list. */
    private void lookUp(String email) {
        Dialog dialog = menu(R.id.menuFindPeople);
        ((EditText) dialog.findViewById(R.id.email)).setText(email);
        click(dialog.findViewById(R.id.signInButton));
    }

    private void showAlansOffers() throws InterruptedException {
        lookUp(ALAN);
        waitForAlansPage();
    }

    /** Waits until the list shows Alan's 8 offers under his reviews header. */
    private void waitForAlansPage() throws InterruptedException {
        // Both parts are needed: the offer list can fill before the reviews header is added to the
        // list, and the next asserts need Alan's full page.
        waitUntil(() -> MainActivity2.offers.size() == 8 && reviewsLabel() != null);
        assertEquals(ALAN, MainActivity2.anotherPersonsAccount.getName());
        // Each listed offer must belong to Alan, so offers of other accounts on the server would
        // fail here.
        for (offers.Offer offer : MainActivity2.offers) assertEquals(id(alan), String.valueOf(offer.getAccountNumber()));
    }

    /** The reviews header's label, once the header is in the list. */
    private TextView reviewsLabel() {
        // The label is searched for inside PlacesList, so this stays null until the header is in
        // the list.
        return activity.findViewById(R.id.PlacesList).findViewById(R.id.reviewsListLabel);
    }

    /** The creatorLinearLayout button (another person's panel) with that text. */
    private View personButton(String text) {
        ViewGroup panel = activity.findViewById(R.id.creatorLinearLayout);
        // The panel must be visible. Buttons are matched by text prefix, so "Follow" matches a
        // label that begins with that word, and a missing button fails with the searched text as
        // the message.
        assertEquals(View.VISIBLE, panel.getVisibility());
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (((TextView) panel.getChildAt(i)).getText().toString().startsWith(text)) return panel.getChildAt(i);
        }
        throw new AssertionError(text);
    }

    private String messagesFor(String email) throws Exception {
        // Fetches the server's /messages listing for that address and returns the whole body as
        // UTF-8 text.
        try (InputStream in = new URL(server.getUrl() + "/messages?email=" + email).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void findPeopleTakesAnEmailFromTheContactsAndListsThatPersonsOffers() throws Exception {
        // Registers the Contacts class above as the provider for the contacts authority, so the
        // pick result resolves through it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Dialog dialog = menu(R.id.menuFindPeople);
        // The first tap only asks for READ_CONTACTS. After the grant, the second tap starts the
        // pick activity with request code 110.
        click(dialog.findViewById(R.id.searchContacts));
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.READ_CONTACTS);
        click(dialog.findViewById(R.id.searchContacts));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(110, pick.requestCode);
        // The result names Email content URI id 1, which the provider answers with Alan's row, so
        // his address fills the e-mail field.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(Email.CONTENT_URI, 1)));
        EditText email = dialog.findViewById(R.id.email);
        assertEquals(ALAN, email.getText().toString());

        click(dialog.findViewById(R.id.signInButton));
        waitForAlansPage();
        // No Participation entity names Alan in this test, so the header shows the empty-reviews
        // label.
        assertEquals("No recent reviews", reviewsLabel().getText().toString());
    }

    @Test
    public void anUnknownOrInvalidEmailIsReported() {
        // A well-formed but unknown address gives "No records found!". Text without an @ and
        // domain is rejected as invalid.
        lookUp("nobody@gmail.example");
        assertEquals("No records found!", ShadowToast.getTextOfLatestToast());
        lookUp("nobody");
        assertEquals("Invalid email address!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peopleIFollowListsThemAndATapShowsTheirOffers() throws Exception {
        // Alan at the fixed location gives a 0.0 distance, and the phone with sendSms true gives
        // the "Phone number on file." line. The regex accepts either distance unit.
        alan.addProperty("latitude", 37.42);
        alan.addProperty("longitude", -122.08);
        alan.addProperty("sendSms", true);
        alan.addProperty("phone", "+1 650 555 0100");
        Dialog dialog = menu(R.id.menuPeopleIFollow);
        ListView list = dialog.findViewById(R.id.FollowersList);
        assertEquals("People who I follow:", ((TextView) dialog.findViewById(R.id.FollowersListLabel)).getText().toString());
        // One row, because setUp left Ada following only Alan.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(ALAN, ((TextView) row.findViewById(R.id.offer_name)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.offer_description)).getText().toString()
                .matches("Rating: N/A\\s+0\\.0 (miles|kilometers) from here\\s+Phone number on file\\.\\s*"));
        click(row);
        waitForAlansPage();
    }

    @Test
    public void noFollowersIsSaid() {
        menu(R.id.menuPeopleFollowingMe);
        assertEquals("No followers!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myFollowersListsThoseWhoFollowMe() {
        // Ada follows Alan (setUp); Alan signs in, and his main screen's My Followers lists Ada.
        AuthTaskBase.userInfoJson = "{\"name\": \"Alan Turing\"}";
        Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("email_id", ALAN)).setup();
        // The first MainActivity is destroyed and a new one built, so the screen is created after
        // Alan's sign-in.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ListView list = menu(R.id.menuPeopleFollowingMe).findViewById(R.id.FollowersList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(ADA, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.offer_name)).getText().toString());
    }

    @Test
    public void followAndUnfollowUpdateTheListInThePrefsAndOnTheBackend() throws Exception {
        // The subscription is cleared on both the server and in prefs, so the first Follow starts
        // from zero people.
        server.storage.find("UserProfile", "name", ADA).remove("subscribedPeople");
        AppHelper.saveAccountToPrefs(MainActivity2.prefs, AppHelper.loadAccountFromPrefs(MainActivity2.prefs).setSubscribedPeople(null));
        showAlansOffers();
        click(personButton("Follow"));
        assertEquals("You're following 1 people.", ShadowToast.getTextOfLatestToast());
        assertEquals("," + id(alan), server.storage.find("UserProfile", "name", ADA).get("subscribedPeople").getAsString());
        // The same button toggles. Unfollowing leaves a "-id" entry in the prefs list, ",-<id>",
        // and the count drops to 0.
        click(personButton("Follow"));
        assertEquals("You're following 0 people.", ShadowToast.getTextOfLatestToast());
        assertEquals(",-" + id(alan), AppHelper.loadAccountFromPrefs(MainActivity2.prefs).getSubscribedPeople());
    }

    @Test
    public void followingSomeoneWhoseIdBeginsAnotherFollowedIdFollowsThem() throws Exception {
        // If Alan's id were "5", this would be "52". The list ",52" begins with ",5", and the test
        // checks that Alan is still counted as not followed and gets appended.
        String other = id(alan) + "2";
        AppHelper.saveAccountToPrefs(MainActivity2.prefs, AppHelper.loadAccountFromPrefs(MainActivity2.prefs).setSubscribedPeople("," + other));
        showAlansOffers();
        click(personButton("Follow"));
        assertEquals("You're following 2 people.", ShadowToast.getTextOfLatestToast());
        // Worked case: ",52" becomes ",52,5", and the toast counts 2 people.
        assertEquals("," + other + "," + id(alan), AppHelper.loadAccountFromPrefs(MainActivity2.prefs).getSubscribedPeople());
    }

    @Test
    public void anotherPersonsPageShowsTheirReviews() throws Exception {
        JsonObject review = new JsonObject();
        review.addProperty("participantId", id(alan));
        review.addProperty("review", "Prompt and <b>friendly</b>");
        review.addProperty("rating", 5);
        // The review date is a millisecond timestamp stored as a string.
        review.addProperty("dateLeftReview", "1700000000000");
        server.storage.put("Participation", review, null);
        showAlansOffers();
        assertEquals("Most recent reviews:", reviewsLabel().getText().toString());
        ViewGroup header = (ViewGroup) reviewsLabel().getParent();
        // The HTML in the review is rendered, so the label's text drops the tags: "Prompt and
        // <b>friendly</b>" reads "Prompt and friendly".
        assertEquals("Prompt and friendly", ((TextView) header.findViewById(R.id.reviewTextView2)).getText().toString());
    }

    @Test
    public void reportIsMailedAndBlocks() throws Exception {
        showAlansOffers();
        click(personButton("Report"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText("Sells things he does not have.");
        ((CheckBox) dialog.findViewById(R.id.sendSmsCheckBox)).setChecked(true);
        // Submitting stores an EmailMessage whose body ends with the custom text. Alan's id is
        // added to Ada's blockedPeople on both the server and in prefs.
        click(dialog.findViewById(R.id.update));
        JsonObject mail = server.storage.all("EmailMessage").get(0);
        assertTrue(mail.get("body").getAsString().endsWith("Custom message: Sells things he does not have."));
        assertEquals("," + id(alan), server.storage.find("UserProfile", "name", ADA).get("blockedPeople").getAsString());
        assertEquals("," + id(alan), AppHelper.loadAccountFromPrefs(MainActivity2.prefs).getBlockedPeople());
    }

    @Test
    public void aTooShortReportIsRefused() throws Exception {
        showAlansOffers();
        click(personButton("Report"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.description)).setText("  He is rude.  ");
        click(dialog.findViewById(R.id.update));
        assertEquals("Minimum 20 characters reporting reason required.", ShadowToast.getTextOfLatestToast());
        // The refused report keeps its dialog open and stores no mail.
        assertTrue(dialog.isShowing());
        assertTrue(server.storage.all("EmailMessage").isEmpty());
    }

    @Test
    public void contactOffersTheChooserAndSendsTheMessage() throws Exception {
        // The phone with sendSms true and the reg id set Alan up for the chooser, which is
        // expected to offer both an instant message and a call.
        alan.addProperty("sendSms", true);
        alan.addProperty("phone", "+1 650 555 0100");
        alan.addProperty("regId", "alan-reg");
        showAlansOffers();
        click(personButton("Contact"));
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals("Via Instant Message", ((TextView) chooser.findViewById(R.id.button1)).getText().toString());
        assertEquals("Call Them", ((TextView) chooser.findViewById(R.id.button3)).getText().toString());
        click(chooser.findViewById(R.id.button1));
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.description)).setText("Is the bike still for sale?");
        click(entry.findViewById(R.id.update));
        assertEquals("Message sent!", ShadowToast.getTextOfLatestToast());
        // The sent message must appear in the server's message listing for Alan's address.
        assertTrue(messagesFor(ALAN).contains("Is the bike still for sale?"));
    }

    @Test
    public void aContactTooFarAwayIsRefused() throws Exception {
        // London coordinates, thousands of kilometres from the fixed location, so Contact shows
        // the refusal alert instead of the chooser.
        alan.addProperty("latitude", 51.5);
        alan.addProperty("longitude", -0.12);
        showAlansOffers();
        click(personButton("Contact"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This person is too far from you!", message.getText().toString());
    }
}
