/*
 * Runs the offer screen's actions, bidding, joining, requesting, buying, messaging, rating,
 * editing, deleting and paying, against a ReplacementServer started per test, and checks the
 * results in the server's storage, its /messages endpoint, toasts, alerts and dialogs. Each test
 * stores accounts and offers directly in storage, signs an account in by writing it to the
 * "UserAccount" prefs, and then open() builds MainActivity, fetches the offer through SearchApi
 * and opens OfferDetailsActivity the way a tapped list row does. setUp makes AsyncTasks run inline
 * and gives LocationProvider a position next to every offer that offer() stores, so server work
 * has finished once a click returns and the looper is idled.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import api.SearchApi;
import app.model.UserProfile;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.android.Stripe;
import cyralix.offeria.R;
import offers.Offer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

/**
 * The offer screen's actions (issue 8) as a user does them: the offer is opened as a tapped row of the main list opens
 * it, against the replacement server in-process; Alan (the seed's account) creates the offers, Ada bids and buys.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferActionsTest {
    /**
     * Account names, used as storage keys, as the name searched in storage and as the /messages
     * recipient.
     */
    private static final String ADA = "ada@gmail.example", ALAN = "alan@gmail.example";
    /**
     * Started fresh in setUp and stopped in tearDown, so stored records never carry between tests.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        // Both static hosts point at the in-process server, so every call the app makes lands in
        // server.storage.
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        // Each AsyncTask runs on the calling thread as soon as it is executed, so the server call
        // finishes inside the click that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location("gps");
        here.setLatitude(37.42);
        here.setLongitude(-122.08);
        // About a tenth of a mile from 37.421, -122.081, the point offer() gives every offer, so
        // distance checks pass unless a test moves the device.
        LocationProvider.getInstance().onLocationChanged(here);
        // Edits the seed account's record as storage holds it; the later tests add their own
        // fields the same way.
        alan().addProperty("regId", "alan-reg");
        alan().addProperty("sendSms", false); // read unchecked by the main screen for the signed-in account
    }

    private JsonObject alan() {
        // Looked up by name on each call rather than kept, so each call sees the record as storage
        // holds it then.
        return server.storage.find("UserProfile", "name", ALAN);
    }

    @After
    public void tearDown() {
        // paidTokensForTests is static; resetting it keeps a paid card from one test out of the
        // next.
        Stripe.paidTokensForTests = false;
        server.stop();
    }

    /** An account stored on the server (as HomeActivity registers it); signIn keeps it as the app does. */
    private UserProfile account(String email, String name) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("name", email);
        json.addProperty("creatorName", name);
        json.addProperty("sendSms", false);
        json.addProperty("regId", email + "-reg");
        // The JSON storage returns, with the key it assigned, is parsed back into a UserProfile,
        // so getKey().getId() matches the server's record.
        return GsonFactory.getDefaultInstance().fromString(server.storage.put("UserProfile", json, email).toString(), UserProfile.class);
    }

    private void signIn(UserProfile account) {
        // Signing in is only this write to the prefs, which the screens read when they start, so
        // it must come before open().
        AppHelper.saveAccountToPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0), account);
    }

    private void signInAsAlan() throws Exception {
        // The seed account as stored, including any fields setUp or the test added.
        signIn(GsonFactory.getDefaultInstance().fromString(alan().toString(), UserProfile.class));
    }

    /** An offer of Alan's (the seed's account) near the user, from the given JSON fields. */
    private String offer(String fields) {
        JsonObject json = JsonParser.parseString(fields).getAsJsonObject();
        // addProperty replaces a field of the same name, so any creator, position or timestamp in
        // fields gives way to these.
        json.addProperty("creatorId", String.valueOf(id(alan())));
        json.addProperty("userName", ALAN);
        json.addProperty("latitude", 37.421);
        json.addProperty("longitude", -122.081);
        // The current time in epoch milliseconds, stored as a string.
        json.addProperty("timestamp", String.valueOf(System.currentTimeMillis()));
        json.addProperty("creatorEmail", ALAN);
        server.storage.put("Offer", json, null);
        // The title is what open() and bid() look the offer up by.
        return json.get("title").getAsString();
    }

    /** Opens the offer as a tapped row of the main list does: the statics, then the intent. */
    private OfferDetailsActivity open(String title) throws Exception {
        // Built first so MainActivity2 sits in the fragment container, to be handed to the details
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The offer comes from the server's search with the title among its arguments, so it
        // carries the key and fields a list row would have; get(0) throws
        // IndexOutOfBoundsException if nothing matches.
        Offer offer = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build()
                .searchOffers(0, 10, 37.42, -122.08, 0, title, 0).execute().getItems().get(0);
        // Opened for viewing, not in edit mode.
        offer.setEditMode(Boolean.FALSE);
        OfferDetailsActivity.currentOffer = offer;
        // The cast fails if the fragment in fragment_container is not a MainActivity2.
        OfferDetailsActivity.mainActivity = (MainActivity2) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        Intent intent = new Intent(main, OfferDetailsActivity.class).putExtra("hard_start", true);
        // hard_start true, as the main list sets it on a tap.
        OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return details;
    }

    /** What the server keeps of a kind (participations, mails, payments), or its chat messages for an e-mail. */
    private String stored(String kind) {
        // all(kind) as JSON text, which the tests search with contains.
        return server.storage.all(kind).toString();
    }

    private String messagesTo(String email) throws Exception {
        // The chat messages the server holds for that address, read whole as UTF-8 text.
        try (InputStream in = new URL(server.getUrl() + "/messages?email=" + email).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static Dialog dialog() {
        // Idles first, so a dialog the last click posted is showing before it is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idles after the click so the action it starts, inline AsyncTasks included, has finished.
        ShadowLooper.idleMainLooper();
    }

    /** A tap on the floating Bid/Buy button: down and up without moving. */
    private static void tapFab(Activity activity) {
        View fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Down and up at the same point 50 ms apart, so the button sees a tap rather than a drag.
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper();
    }

    private long id(JsonObject entity) {
        return entity.getAsJsonObject("key").get("id").getAsLong();
    }

    /** A bid (participation) of the account on the offer of that title, as the app stores one. */
    private void bid(String title, UserProfile bidder, double amount, boolean selected) {
        JsonObject record = new JsonObject();
        // The offer is found by title; bids, joins and requests are all stored as Participation
        // records.
        record.addProperty("offerId", String.valueOf(id(server.storage.find("Offer", "title", title))));
        record.addProperty("participantId", String.valueOf(bidder.getKey().getId()));
        record.addProperty("amount", amount);
        record.addProperty("selected", selected);
        record.addProperty("selectionUpdate", true);
        server.storage.put("Participation", record, null);
    }

    private static void tapParticipant(OfferDetailsActivity details, int row) {
        ListView list = details.findViewById(R.id.ParticipantsList);
        // The row view is made by the adapter for that position, so the click does not depend on
        // the list having laid out children; row 0 is the offer's creator and bidders follow.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    private static String alertMessage() {
        // String.valueOf turns a missing message into "null", so a failed match shows what the
        // alert held.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void bidIsSavedAndTheCreatorIsToldAndTheListReloads() throws Exception {
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Oak desk', description: 'Solid oak, two drawers.', type: 405, price: 250}"));
        tapFab(details);
        Dialog bid = dialog();
        // 260, above the offer's price of 250.
        type(bid, R.id.totalAmount, "260");
        click(bid, R.id.update);
        assertFalse(bid.isShowing());
        // The first argument prints every participation when the check fails.
        assertTrue(stored("Participation"), stored("Participation").contains("\"amount\":260"));
        // Creator plus the new bidder, so the list was reloaded after the save.
        assertEquals(2, details.participants.size());
        // The creator gets a chat message with the amount as $260.00.
        assertTrue(messagesTo(ALAN).contains("I placed a bid on the offer: Oak desk which you created with the bid amount: $260.00"));
    }

    @Test
    public void joiningAPasswordGroupAndLeavingIt() throws Exception {
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Chess club', description: 'Weekly games.', type: 600, password: 'KNIGHT'}"));
        // A password on the offer makes the button read Join and the add button ask for the
        // password.
        assertEquals("  Join  ", ((TextView) details.findViewById(R.id.bidButton)).getText().toString());
        details.findViewById(R.id.addParticipantButton).performClick();
        Dialog password = dialog();
        type(password, R.id.description, "BISHOP");
        click(password, R.id.update);
        // A wrong password is refused with a toast and the dialog stays open, so the same dialog
        // then takes the right one.
        assertEquals("Wrong password!", toast());
        type(password, R.id.description, "KNIGHT");
        click(password, R.id.update);
        assertEquals(2, details.participants.size());
        assertTrue(messagesTo(ALAN).contains("I joined your group or event: Chess club"));
        // A second tap by a member leaves the group and deletes the participation from storage.
        details.findViewById(R.id.addParticipantButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You've left this group or event.", toast());
        assertEquals(1, details.participants.size());
        assertEquals("[]", stored("Participation"));
    }

    /** The follow list and the wishlist hold whole ids: one that starts with the digits of another is no match. */
    @Test
    public void followingAndWishlistingMatchWholeIds() throws Exception {
        String desk = offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}");
        String creator = "," + id(alan()), item = "," + id(server.storage.find("Offer", "title", desk));
        // Each list starts with an id that begins with the digits of the real one: with an id of
        // 5, ",57"; a prefix match would take that as ",5" already being there.
        signIn(account(ADA, "Ada Lovelace").setSubscribedPeople(creator + "7").setWishlist(item + "7"));
        OfferDetailsActivity details = open(desk);
        details.findViewById(R.id.toggleButton).performClick();
        // Following appends the creator as a second entry, ",57" becoming ",57,5".
        assertEquals("You're following 2 people.", toast());
        shadowOf(details).clickMenuItem(R.id.menuWishlist);
        // The wishlist gets the same treatment: the offer's id is added although a longer id
        // starting with its digits is present.
        assertEquals("Offer added to your wishlist.", toast());
        UserProfile saved = AppHelper.loadAccountFromPrefs(details.getSharedPreferences("UserAccount", 0));
        assertEquals(creator + "7" + creator, saved.getSubscribedPeople());
        assertEquals(item + "7" + item, saved.getWishlist());
    }

    @Test
    public void rideRequestIsRecordedMailedAndMessaged() throws Exception {
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Rides to the airport', description: 'Sedan, four seats.', type: 209}"));
        details.findViewById(R.id.addParticipantButton).performClick();
        Dialog request = dialog();
        type(request, R.id.description, "SFO terminal 2");
        // 0.5 is under the $1.00 minimum and is refused before anything is stored.
        type(request, R.id.billTotalAmount, "0.5");
        click(request, R.id.update);
        assertEquals("Offer amount must be greater or equal to $1.00.", toast());
        type(request, R.id.billTotalAmount, "25");
        click(request, R.id.update);
        // The request is a participation holding the offered amount, mailed to the creator and
        // sent to the chat.
        assertTrue(stored("Participation").contains("\"amount\":25"));
        assertTrue(stored("EmailMessage").contains("has requested a pick-up for $25.00"));
        assertTrue(messagesTo(ALAN).contains("I requested a pick-up"));
    }

    @Test
    public void bidsAreRefusedByTheChecksInTheirOrder() throws Exception {
        // Not signed in: the sign-in prompt comes before every other check, even on this
        // firm-priced offer.
        open(offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250, firmPrice: true}"))
                .findViewById(R.id.addParticipantButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Please sign in to place a bid or buy an item.  Would you like to sign in now?", alertMessage());
        UserProfile ada = account(ADA, "Ada Lovelace");
        signIn(ada);
        String[][] refusals = {
            {"{title: 'Sold lamp', description: 'Brass.', type: 405, sold: true}", "This item is marked as sold!"},
            {"{title: 'Busy cleaner', description: 'Mops.', type: 201, unavailable: true}", "This person is currently unavailable!"},
        };
        // Each refused offer is opened fresh and its alert starts with the reason.
        for (String[] refusal : refusals) {
            open(offer(refusal[0])).findViewById(R.id.addParticipantButton).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(alertMessage(), alertMessage().startsWith(refusal[1]));
        }
        String club = offer("{title: 'Full club', description: 'Twenty.', type: 600}");
        // 19 bids plus the creator make 20 participants, the group's limit, so one more joiner is
        // refused.
        for (int i = 0; i < 19; i++) bid(club, account("member" + i + "@mail.example", "Member " + i), 0, false);
        open(club).findViewById(R.id.addParticipantButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(alertMessage().contains("maximum capaciity of 20 participants"));
        String taken = offer("{title: 'Taken chair', description: 'Oak.', type: 405}");
        // An accepted bid by the signed-in account blocks changing it.
        bid(taken, ada, 30, true);
        open(taken).findViewById(R.id.addParticipantButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("You cannot change your bid once it is accepted.", alertMessage());

        // The firm-priced desk from the start, now with an account signed in, passes the account
        // checks and opens the bid dialog for the amount checks.
        OfferDetailsActivity details = open("Oak desk");
        details.findViewById(R.id.addParticipantButton).performClick();
        Dialog bid = dialog();
        // 0.5 is under the $1.00 minimum, 100000 over the upper limit and 240 under the firm price
        // of 250; the dialog stays open through all three.
        String[][] amounts = {{"0.5", "Bid amount must be greater or equal to $1.00!"}, {"100000", "Bid amount too large!"},
            {"240", "The price is firm!  Please raise your bid."}};
        for (String[] amount : amounts) {
            type(bid, R.id.totalAmount, amount[0]);
            click(bid, R.id.update);
            assertEquals(amount[1], toast());
        }
        Location far = new Location("gps");
        far.setLatitude(40.71);
        far.setLongitude(-74.0);
        // The device moves to 40.71, -74.0, thousands of miles from the offer, while the creator's
        // contactDistance is set to 50, so opening the desk again is refused on distance.
        LocationProvider.getInstance().onLocationChanged(far);
        alan().addProperty("contactDistance", 50);
        open("Oak desk").findViewById(R.id.addParticipantButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("This offer is too far from you!", alertMessage());
        // 19 club bids plus the taken chair's one make 20: none of the refused attempts stored
        // anything.
        assertEquals(20, server.storage.all("Participation").size());
    }

    /** Alan sells through the app with a linked bank account; Ada opens his offer and taps Buy. */
    private Dialog cardDialog(String number) throws Exception {
        // With these seller fields and acceptsPayment on the offer, the button reads Buy and the
        // dialog takes a card.
        alan().addProperty("stripeAccountId", "acct_alan");
        alan().addProperty("plaidBankAccountToken", "btok_alan");
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Road bike', description: 'Carbon.', type: 405, price: 100, acceptsPayment: true}"));
        assertEquals("Buy", ((TextView) details.findViewById(R.id.bidButton)).getText().toString());
        tapFab(details);
        Dialog card = dialog();
        // The total is prefilled as 106.00 for a price of 100, which is 1.06 times the price.
        assertEquals("106.00", ((EditText) card.findViewById(R.id.totalAmount)).getText().toString());
        // The card widget's first three children are the number, expiry and security code fields,
        // filled in that order.
        ViewGroup widget = card.findViewById(R.id.card_input_widget);
        ((EditText) widget.getChildAt(0)).setText(number);
        ((EditText) widget.getChildAt(1)).setText("12/40");
        ((EditText) widget.getChildAt(2)).setText("123");
        type(card, R.id.billingNameEdit, "Ada Lovelace");
        type(card, R.id.billingAddressEditText, "12 St James's Square, London");
        type(card, R.id.shippingAddressEditText, "12 St James's Square, London");
        // Returned filled in but not submitted, so each test chooses how the card fares.
        return card;
    }

    @Test
    public void cardPaymentIsChargedAndTheBuyerSellerAndAdminAreTold() throws Exception {
        Dialog card = cardDialog("4242424242424242");
        // With this flag set the charge succeeds; without it the same number is declined, as the
        // next test shows.
        Stripe.paidTokensForTests = true;
        click(card, R.id.update);
        ShadowLooper.idleMainLooper();
        assertEquals("Your order has been placed and charged to your card!", toast());
        String payment = stored("Payment");
        // Amounts in hundredths: 10600 is the 106.00 charged and 10000 the seller's 100.00.
        assertTrue(payment, payment.contains("\"amount\":10600") && payment.contains("\"sellerAmount\":10000") && payment.contains("SUCCESS"));
        // Three mails, one each for the buyer, the seller and the admin.
        assertEquals(3, server.storage.all("EmailMessage").size());
        assertTrue(messagesTo(ALAN).contains("Ada Lovelace paid for the offer: Road bike (OfferiaID:" + id(server.storage.find("Offer", "title", "Road bike"))));
        // The shipping address typed in the dialog is saved on the buyer's server profile.
        assertEquals("12 St James's Square, London", server.storage.find("UserProfile", "name", ADA).get("shippingAddress").getAsString());
    }

    @Test
    public void aDeclinedCardIsNotChargedAndAnInvalidOneNotSent() throws Exception {
        // Differs from the accepted number only in its last digit; the dialog refuses it with its
        // warning and sends nothing.
        Dialog card = cardDialog("4242424242424241");
        click(card, R.id.update);
        assertEquals("Please check your card details.", ((TextView) card.findViewById(R.id.textViewWarning)).getText().toString());
        ((EditText) ((ViewGroup) card.findViewById(R.id.card_input_widget)).getChildAt(0)).setText("4242424242424242");
        click(card, R.id.update);
        ShadowLooper.idleMainLooper();
        // Without paidTokensForTests the valid number is declined: the payment is stored as
        // DECLINED and no mail goes out.
        assertTrue(toast().startsWith("Sorry, your credit card payment has been declined"));
        assertTrue(stored("Payment").contains("DECLINED"));
        assertEquals(0, server.storage.all("EmailMessage").size());
    }

    @Test
    public void anOrderWithoutACardIsForwardedAndRecordedAsPending() throws Exception {
        // Only stripeAccountId is set here, not the bank token cardDialog adds, and the order goes
        // through without card fields.
        alan().addProperty("stripeAccountId", "acct_alan");
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Road bike', description: 'Carbon.', type: 405, price: 100, acceptsPayment: true}"));
        tapFab(details);
        Dialog order = dialog();
        type(order, R.id.shippingAddressEditText, "12 St James's Square, London");
        click(order, R.id.update);
        // Only the shipping address is filled in before the order is sent.
        assertEquals("Your order has been forwarded to the seller.", toast());
        // Two mails, one fewer than a paid card order sends.
        assertEquals(2, server.storage.all("EmailMessage").size());
        // transactionId "-1" records the order as pending with no charge.
        assertTrue(stored("Participation").contains("\"transactionId\":\"-1\""));
        assertTrue(messagesTo(ALAN).contains("Ada Lovelace placed an order on your offer: Road bike"));
    }

    @Test
    public void theCreatorSelectsABidderAndReviewsThemAndMaySelectAnother() throws Exception {
        UserProfile ada = account(ADA, "Ada Lovelace");
        String desk = offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}");
        bid(desk, ada, 260, false);
        // Two bids: after the creator in row 0, row 1 is the 260 bid and row 2 the 255 bid.
        bid(desk, account("grace@gmail.example", "Grace Hopper"), 255, false);
        signInAsAlan();
        OfferDetailsActivity details = open(desk);
        tapParticipant(details, 1);
        Dialog interact = dialog();
        // Cancel closes the dialog and changes nothing.
        click(interact, R.id.cancel);
        assertFalse(interact.isShowing());
        tapParticipant(details, 1);
        interact = dialog();
        // radio0 selects the bidder; the selection is saved to storage and to the screen's
        // participants.
        click(interact, R.id.radio0);
        click(interact, R.id.update);
        assertTrue(stored("Participation").contains("\"selected\":true"));
        assertTrue(details.participants.get(1).getSelected());

        tapParticipant(details, 1);
        interact = dialog();
        // radio2 leaves feedback, with a rating and notes.
        click(interact, R.id.radio2);
        ((RatingBar) interact.findViewById(R.id.ratingBar1)).setRating(4);
        type(interact, R.id.notes, "Paid on time, friendly.");
        click(interact, R.id.update);
        assertEquals("Thank you for your feedback!", toast());
        JsonObject rated = server.storage.find("UserProfile", "name", ADA);
        // One rating of 4 gives numRatings 1 and cumRatings 4.0.
        assertEquals(1, rated.get("numRatings").getAsInt());
        assertEquals(4.0, rated.get("cumRatings").getAsDouble(), 0);
        // The notes are saved in the participation under the creator's name.
        assertTrue(stored("Participation").contains("Review left by Alan Turing: Paid on time, friendly."));
        // A review is no selection: the creator is still offered "select" for the other bidder.
        tapParticipant(details, 2);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.radio0).getVisibility());
    }

    @Test
    public void reviewsAreRefusedByTheirRules() throws Exception {
        UserProfile ada = account(ADA, "Ada Lovelace");
        String desk = offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}");
        // A bid already accepted, so the creator's dialog offers feedback.
        bid(desk, ada, 260, true);
        signInAsAlan();
        tapParticipant(open(desk), 1);
        Dialog interact = dialog();
        click(interact, R.id.radio2);
        // No rating set yet: this is refused before the notes are checked.
        click(interact, R.id.update);
        assertEquals("Please select a rating first!", toast());
        ((RatingBar) interact.findViewById(R.id.ratingBar1)).setRating(2);
        // "Late." is under the minimum length; 121 x's is one over the 120 limit, and the toast
        // reports the current length.
        String[][] texts = {{"Late.", "Review too short!"}, {new String(new char[121]).replace('\0', 'x'), "Review can be 120 characters maximum.\nCurrently 121"}};
        for (String[] text : texts) {
            type(interact, R.id.notes, text[0]);
            click(interact, R.id.update);
            assertEquals(text[1], toast());
        }
        // Each refusal keeps the dialog open and stores nothing, so the one participation is all
        // there is.
        assertTrue(interact.isShowing());
        assertEquals(1, server.storage.all("Participation").size());
    }

    @Test
    public void messagesGoByMailAndChatAndTheThirdRepeatIsRefused() throws Exception {
        signIn(account(ADA, "Ada Lovelace"));
        OfferDetailsActivity details = open(offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}"));
        String text = "Is the desk still available this weekend?";
        // Row 0 is the creator; tapping it as a bidder opens a message dialog, sent three times
        // with the same text.
        for (int i = 0; i < 3; i++) {
            tapParticipant(details, 0);
            Dialog message = dialog();
            type(message, R.id.description, text);
            click(message, R.id.update);
        }
        assertEquals("Sorry!  You cannot send the same message multiple times.", toast());
        // Two mails for the two messages that went through.
        assertEquals(2, server.storage.all("EmailMessage").size());
        assertTrue(stored("EmailMessage").contains("has sent you the message below regarding your offer"));
        // split with limit -1 keeps a trailing empty string, so length - 1 counts every
        // occurrence, one at the end too; "A text B text" gives 3 - 1 = 2.
        assertEquals(2, messagesTo(ALAN).split(text, -1).length - 1);
    }

    @Test
    public void theCreatorEditsTheOfferAndAddsAPhotoFromTheGallery() throws Exception {
        signInAsAlan();
        // Storage is granted up front, so the gallery picker opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OfferDetailsActivity details = open(offer("{title: 'Oak desk', description: 'Solid oak, two drawers.', type: 405, price: 250}"));
        details.findViewById(R.id.addBillButton).performClick();
        Dialog edit = dialog();
        type(edit, R.id.titleEdit, "Oak");
        type(edit, R.id.description, "Short.");
        click(edit, R.id.update);
        // A description under 20 characters is refused with an alert.
        assertTrue(alertMessage().startsWith("Description must be at least 20 characters"));
        type(edit, R.id.titleEdit, "Oak desk with cocaine");
        type(edit, R.id.description, "Solid oak, two drawers, no scratches.");
        click(edit, R.id.update);
        // A banned word in the title is refused with a toast.
        assertEquals("Sorry, your offer contains banned words!", toast());
        type(edit, R.id.titleEdit, "Oak desk, like new");

        click(edit, R.id.addExistingPhoto);
        // The picker is started for a result; the test answers it with a file URI below.
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desk.png");
        try (java.io.FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG in the app's cache directory is the picture handed back as picked.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();
        // Saving stores the edited offer under its new title and the photo as a Ticket linked to
        // it by offerId.
        click(edit, R.id.update);
        ShadowLooper.idleMainLooper();
        JsonObject stored = server.storage.find("Offer", "title", "Oak desk, like new");
        assertNotNull(stored);
        assertEquals(1, server.storage.all("Ticket").stream().filter(t -> t.get("offerId").getAsLong() == id(stored)).count());
        // The screen's own photos list holds the one picture.
        assertEquals(1, details.photos.size());
    }

    @Test
    public void choosePhotoAsksForStorageAndOnceADeviceGrantsItOpensThePicker() throws Exception {
        signInAsAlan();
        OfferDetailsActivity details = open(offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}"));
        details.findViewById(R.id.addBillButton).performClick();
        Dialog edit = dialog();
        // The first tap, with storage not granted, asks for permissions instead of opening the
        // picker.
        click(edit, R.id.addExistingPhoto);
        // A device grants only what the manifest declares, and storage only to an app that targets SDK 32 or lower; the
        // target is read from the app's manifest, as Robolectric reports a target SDK of its own.
        PackageInfo app = details.getPackageManager().getPackageInfo(details.getPackageName(), PackageManager.GET_PERMISSIONS);
        // The parser steps through the manifest to uses-sdk and reads targetSdkVersion; a missing
        // attribute reads as 0, which counts as grantable.
        XmlResourceParser manifest = details.getAssets().openXmlResourceParser("AndroidManifest.xml");
        while (!"uses-sdk".equals(manifest.getName())) manifest.next();
        boolean storageGrantable = manifest.getAttributeIntValue("http://schemas.android.com/apk/res/android", "targetSdkVersion", 0) <= 32;
        // Grants each asked permission the manifest declares, storage only under that target.
        for (String asked : shadowOf(details).getLastRequestedPermission().requestedPermissions) {
            if (Arrays.asList(app.requestedPermissions).contains(asked)
                    && (storageGrantable || !asked.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)))
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // The second tap, after the grants, opens the picker.
        click(edit, R.id.addExistingPhoto);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(details).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theCreatorDeletesAnOfferWithoutBidsAndMarksOneWithBidsSold() throws Exception {
        signInAsAlan();
        String desk = offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}");
        String chair = offer("{title: 'Oak chair', description: 'Solid oak.', type: 405, price: 40}");
        // A bid on the chair blocks deleting it; the desk has none.
        bid(chair, account(ADA, "Ada Lovelace"), 45, false);
        OfferDetailsActivity details = open(chair);
        details.findViewById(R.id.deleteOfferButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(alertMessage().startsWith("Offers cannot be deleted once there are any bids on them."));
        // The alert's neutral button marks the offer sold instead of deleting it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(server.storage.find("Offer", "title", chair).get("sold").getAsBoolean());

        details = open(desk);
        details.findViewById(R.id.deleteOfferButton).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button confirms the delete; the screen then finishes and the offer is gone
        // from storage.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Offer deleted!", toast());
        assertTrue(details.isFinishing());
        assertNull(server.storage.find("Offer", "title", desk));
    }

    @Test
    public void anEventWithParticipantsIsNotDeleted() throws Exception {
        signInAsAlan();
        String club = offer("{title: 'Chess club', description: 'Weekly games.', type: 600}");
        // A participant with amount 0, the way a join is stored.
        bid(club, account(ADA, "Ada Lovelace"), 0, false);
        open(club).findViewById(R.id.deleteOfferButton).performClick();
        ShadowLooper.idleMainLooper();
        // An event with a participant offers no delete, only this alert.
        assertEquals("Events cannot be deleted if there are any participants.", alertMessage());
    }

    @Test
    public void aSelectedBuyerPaysTheSellerByCardWithoutAPaymentAppWhoseResultIsCheckedAsSent() throws Exception {
        // A bank token on the seller, the value the log check below looks for.
        alan().addProperty("plaidBankAccountToken", "btok_alan");
        UserProfile ada = account(ADA, "Ada Lovelace");
        String desk = offer("{title: 'Oak desk', description: 'Solid oak.', type: 405, price: 250}");
        // The signed-in buyer's bid is already accepted, and row 0, the creator, then offers
        // payment.
        bid(desk, ada, 260, true);
        signIn(ada);
        OfferDetailsActivity details = open(desk);
        tapParticipant(details, 0);
        Dialog interact = dialog();
        // radio3 is hidden and radio4 enabled: card payment is offered without a payment app.
        assertEquals(View.GONE, interact.findViewById(R.id.radio3).getVisibility());
        assertTrue(interact.findViewById(R.id.radio4).isEnabled());
        // The seller's bank token must not appear in any log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("btok_alan")));
        click(interact, R.id.radio4);
        click(interact, R.id.update);
        // The card dialog is prefilled with 275.60, which is 1.06 times the 260 bid.
        assertEquals("275.60", ((EditText) dialog().findViewById(R.id.totalAmount)).getText().toString());
        // What a payment app would send back (request 103): the code checks it and stores nothing.
        shadowOf(details).callOnActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("signedrequest", "bad.e30"));
        // A result carrying only an error message is also handled without storing a payment.
        shadowOf(details).callOnActivityResult(103, Activity.RESULT_OK, new Intent().putExtra("error_message", "cancelled"));
        ShadowLooper.idleMainLooper();
        // Neither result closes the screen.
        assertFalse(details.isFinishing());
        assertEquals(0, server.storage.all("Payment").size());
    }
}
