/*
 * Drives the chat screens under Robolectric against an in-process server: the chat lists in
 * ChatActivity and on the main screen, thread dialogs, sending text and photos, the sync that
 * brings messages to another device, reviews, and navigation. setUp seeds two accounts with reg
 * ids, resets static lists and flags on MyApplication and MainActivity2, and opens the main
 * screen. Tests sign in by writing a server account into the UserAccount preferences and insert
 * threads straight into the DataProvider store. The main screen is paused, and its polling thread
 * joined, before ChatActivity opens and again at teardown.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdView;
import com.google.api.client.json.gson.GsonFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.UserProfile;
import cyralix.offeria.R;
import server.ReplacementServer;
import sync.MessageSync;

/** The chat (issue 10): ChatActivity as an intent starts it, and the main screen's chat list, against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /**
     * Account e-mails. They are also the "name" field of the server's UserProfile records, which
     * setUp and signIn look up.
     */
    private static final String ADA = "ada@gmail.example", ALAN = "alan@gmail.example";
    private ReplacementServer server;
    private Context app;
    private ActivityController<ChatActivity> chat;
    private ActivityController<MainActivity> main;
    /**
     * Read from the server store in setUp: the seeded bike offer's id and ADA's newly stored
     * account id.
     */
    private long bikeId, adaId;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        // Both hosts point at the in-process server, so calls to either of them reach it.
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        app = RuntimeEnvironment.getApplication();
        // The background work of AsyncTasks runs inline on the calling thread. Their results are
        // still posted to the main looper, which is why the tests idle it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsonObject ada = new JsonObject();
        ada.addProperty("name", ADA);
        ada.addProperty("creatorName", "Ada Lovelace");
        ada.addProperty("regId", "ada-reg");
        ada.addProperty("numRatings", 0);
        ada.addProperty("cumRatings", 0);
        // put returns the stored object. Its key id is ADA's account id, which is later compared
        // with review and profile ids.
        adaId = server.storage.put("UserProfile", ada, ADA).getAsJsonObject("key").get("id").getAsLong();
        // ALAN's seeded account gets a reg id, so messages can be addressed to it.
        server.storage.find("UserProfile", "name", ALAN).addProperty("regId", "alan-reg");
        bikeId = server.storage.find("Offer", "title", "Mountain bike, barely used").getAsJsonObject("key").get("id").getAsLong();
        // These statics outlive a single test; clearing them keeps a photo or a flag left by one
        // test out of the next.
        MyApplication.pendingRequests.clear();
        MyApplication.bitmapList.clear();
        MyApplication.chatsChanged = MyApplication.returnToOfferDetails = false;
        MainActivity2.chatDialogOpen = false;
        // Opened in setUp, so pauseMain in tearDown always has a main screen to pause.
        mainScreen();
    }

    @After
    public void tearDown() throws InterruptedException {
        // chat is null in tests that never open ChatActivity.
        if (chat != null) chat.pause();
        pauseMain();
        server.stop();
    }

    /** Pauses the main screen, so that its list stops polling, and runs the last tick its polling thread posted. */
    private void pauseMain() throws InterruptedException {
        main.pause();
        // The list fragment sits in fragment_container. pollThread is null if polling never
        // started; otherwise join waits for the tick in progress to finish posting.
        Thread poll = ((MainActivity2) main.get().getFragmentManager().findFragmentById(R.id.fragment_container)).pollThread;
        if (poll != null) poll.join();
        // Runs that tick's posted UI update now, before another screen opens or the server stops.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the main screen; the one before is paused first. */
    private MainActivity mainScreen() throws InterruptedException {
        // Pausing first stops the old screen's polling, so two polling lists never run at the same
        // time.
        if (main != null) pauseMain();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** The device's signed-in account: the server's account of that e-mail. */
    private UserProfile signIn(String email) throws Exception {
        // Parsing the server's record into the client model gives the saved account the server's
        // key id; setSendSms(false) is applied before saving.
        UserProfile account = GsonFactory.getDefaultInstance().fromString(server.storage.find("UserProfile", "name", email).toString(), UserProfile.class).setSendSms(false);
        // The screens read the UserAccount preferences as the signed-in account.
        AppHelper.saveAccountToPrefs(app.getSharedPreferences("UserAccount", 0), account);
        return account;
    }

    /** A thread in the device's local store. */
    private void thread(String me, String email, String name, String regId, long offerId, long time, int unread) {
        // my_email is the device owner; email, name and reg_id belong to the other party. An
        // offer_id of 0 marks a thread with no offer, and is_unread 1 marks it unread.
        ContentValues row = new ContentValues();
        row.put("my_email", me);
        row.put("email", email);
        row.put("name", name);
        row.put("reg_id", regId);
        row.put("offer_id", offerId);
        row.put("last_timestamp", time);
        row.put("is_unread", unread);
        app.getContentResolver().insert(DataProvider.getArchiveUri(), row);
    }

    private ChatActivity openChat() throws InterruptedException {
        pauseMain(); // the chat list covers the main screen
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)).setup();
        // Idling runs the work the list's load posted, so the rows exist when this returns.
        ShadowLooper.idleMainLooper();
        return chat.get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Opens the thread of the list's row at index (ChatActivity) and returns its chat dialog. */
    private Dialog openThread(ChatActivity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(index).findViewById(R.id.chatListItemLL).performClick();
        // Idling lets the click's dialog and its messages fragment appear before the latest dialog
        // is read.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Types the text and presses send (the chunks go out on their own thread). */
    private void send(Dialog dialog, String text) {
        ((TextView) dialog.findViewById(R.id.msg_edit)).setText(text);
        dialog.findViewById(R.id.send_btn).performClick();
        // Idling runs the click's main-thread work, such as clearing the field. What reaches the
        // server is checked by polling in serverMessages.
        ShadowLooper.idleMainLooper();
    }

    /** The messages the server keeps for that recipient, once there are at least count of them (5 s at most). */
    private JsonArray serverMessages(String email, int count) throws Exception {
        // Reads /messages every 50 ms. It returns once at least count items are present, or after
        // the read at wait 100 (101 reads, about 5 s) with whatever is there. A count of 0 returns
        // on the first read.
        for (int wait = 0; ; wait++) {
            try (InputStream in = new URL(server.getUrl() + "/messages?email=" + email).openStream()) {
                // The response is an object whose items array holds the messages stored for that
                // recipient.
                JsonArray items = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("items");
                if (items.size() >= count || wait == 100) return items;
            }
            Thread.sleep(50);
        }
    }

    /**
     * Row count of a DataProvider table with an optional where clause; a null where counts every
     * row.
     */
    private int count(android.net.Uri table, String where, String... args) {
        try (Cursor rows = app.getContentResolver().query(table, null, where, args, null)) {
            return rows.getCount();
        }
    }

    /**
     * messagesFragment is a static on ChatActivity that holds the open thread's message list.
     */
    private ListAdapter shownMessages() {
        return ChatActivity.messagesFragment.getListAdapter();
    }

    @Test
    public void chatListShowsTheThreadsNewestFirstAndDeletesThem() throws Exception {
        signIn(ALAN);
        // Two threads belong to ALAN: ADA's at time 1000, unread, and the third correspondent's at
        // 2000. The third thread belongs to ADA, and ALAN's lists must skip it.
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 1);
        thread(ALAN, "bob@gmail.example", "Bob", "bob-reg", 0, 2000, 0);
        thread(ADA, ALAN, "Alan Turing", "alan-reg", bikeId, 3000, 0);

        // The main screen's Chat List
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.menuChatList);
        ShadowLooper.idleMainLooper();
        ViewGroup mainRows = main.findViewById(R.id.container);
        // Only ALAN's two threads are shown, and the newer one at time 2000 is row 0.
        assertEquals(2, mainRows.getChildCount());
        // Row 0 opens the third correspondent's thread. Its dialog is dismissed so that
        // ChatActivity can open next.
        mainRows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Bob", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.titleTextView));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        ChatActivity activity = openChat();
        ViewGroup rows = activity.findViewById(R.id.container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Bob", text(rows.getChildAt(0), R.id.account1));
        // That thread's offer id is 0, so its offer header is hidden.
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.offerLinearLayout).getVisibility());
        View ada = rows.getChildAt(1);
        assertEquals("Ada Lovelace", text(ada, R.id.account1));
        // The unread flag set when the thread was inserted shows as one new message.
        assertTrue(text(ada, R.id.account2).startsWith("1 new message(s), 1 total"));
        assertEquals("Mountain bike, barely used", text(ada, R.id.offerTitleTextView));
        // The thread's offer id is loaded into the row, down to the offer's picture drawable.
        assertNotNull(((ImageView) ada.findViewById(R.id.offerImage)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // Each pass deletes the top row and confirms the dialog, so the count goes from 2 to 1 to
        // 0, and then the empty view shows.
        for (int left = 1; left >= 0; left--) {
            rows.getChildAt(0).findViewById(R.id.delete_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(left, rows.getChildCount());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // Both shown rows are gone while one row stays in the content table, so a delete does not
        // clear the whole table.
        assertEquals(1, count(DataProvider.getContentUri(), null));
    }

    @Test
    public void openingAThreadShowsItsMessagesAndMarksItRead() throws Exception {
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 1);
        // A stored message from ADA to ALAN; the empty img marks it as text only. It is the one
        // row the thread shows.
        ContentValues message = new ContentValues();
        message.put("msg", "Is the bike still available?");
        message.put("img", "");
        message.put("email", ADA);
        message.put("email2", ALAN);
        app.getContentResolver().insert(DataProvider.getMessagesUri(), message);
        ChatActivity activity = openChat();

        // The thread is opened twice, which shows that closing it leaves the activity able to open
        // it again.
        for (int open = 0; open < 2; open++) {
            Dialog dialog = openThread(activity, 0);
            assertTrue(dialog.isShowing());
            assertEquals("Ada Lovelace", text(dialog.getWindow().getDecorView(), R.id.titleTextView));
            assertEquals("Mountain bike, barely used", text(dialog.getWindow().getDecorView(), R.id.offerTitleTextView));
            assertEquals(1, shownMessages().getCount());
            // Opening the thread clears its unread flag in the store, so no unread rows remain.
            assertEquals(0, count(DataProvider.getContentUri(), "is_unread = 1"));
            // Closing removes the messages fragment from ChatActivity, so the thread opens again
            dialog.dismiss();
            ShadowLooper.idleMainLooper();
            assertNull(activity.getFragmentManager().findFragmentById(R.id.msg_list));
        }
    }

    @Test
    public void adasMessageWithAPhotoReachesAlansDeviceThroughTheSync() throws Exception {
        signIn(ADA);
        thread(ADA, ALAN, "Alan Turing", "alan-reg", bikeId, 1000, 0);
        ChatActivity activity = openChat();
        Dialog dialog = openThread(activity, 0);
        // The camera screen hands its photo over in MyApplication.bitmapList
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        MyApplication.bitmapList.add(photo);
        // The camera result comes back with request code 100 and RESULT_OK. The photo is then
        // attached to the next send, which empties bitmapList.
        activity.onActivityResult(100, Activity.RESULT_OK, null);
        // The padding is trimmed away: the message later shown on the other device reads without
        // the spaces.
        send(dialog, "  Is the bike still available?  ");
        assertEquals("", text(dialog.getWindow().getDecorView(), R.id.msg_edit));
        assertTrue(MyApplication.bitmapList.isEmpty());
        // The relayed message's img is the encoded photo, and the sender's own store keeps the
        // same string, matched exactly in the query below.
        JsonArray relayed = serverMessages(ALAN, 1);
        assertEquals(1, relayed.size());
        String image = relayed.get(0).getAsJsonObject().get("img").getAsString();
        assertFalse(image.isEmpty());
        assertEquals(1, count(DataProvider.getMessagesUri(), "email = ? and email2 = ? and img = ?", ADA, ALAN, image));
        // ADA's chat screen is paused before the device switches accounts.
        chat.pause();

        // Alan's device (an empty store): the sync brings Ada's thread and message
        app.getContentResolver().delete(DataProvider.getMessagesUri(), null, null);
        app.getContentResolver().delete(DataProvider.getContentUri(), null, null);
        signIn(ALAN);
        // get waits for the sync to finish. Idling then delivers the callback, which is told of
        // the result on the main thread.
        MessageSync.sync(app, ok -> { }).get();
        ShadowLooper.idleMainLooper();
        activity = openChat();
        View row = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals("Ada Lovelace", text(row, R.id.account1));
        // Synced messages arrive unread, so the row shows one new message.
        assertTrue(text(row, R.id.account2).startsWith("1 new message(s)"));
        openThread(activity, 0);
        Cursor shown = (Cursor) shownMessages().getItem(0);
        assertEquals("Is the bike still available?", shown.getString(shown.getColumnIndex("msg")));
        // The photo's encoded string comes through the relay and the sync unchanged.
        assertEquals(image, shown.getString(shown.getColumnIndex("img")));
    }

    @Test
    public void theOtherPersonsHeaderRatesThemOrShowsTheirOffersAndTheOfferHeaderOpensTheOffer() throws Exception {
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 0);
        ChatActivity activity = openChat();
        Dialog dialog = openThread(activity, 0);

        // Tapping the other person's header opens an options dialog; choosing radio2 with a rating
        // and notes leaves a review.
        dialog.findViewById(R.id.creatorLinearLayout).performClick();
        Dialog interact = ShadowDialog.getLatestDialog();
        interact.findViewById(R.id.radio2).performClick();
        ((RatingBar) interact.findViewById(R.id.ratingBar1)).setRating(4);
        ((TextView) interact.findViewById(R.id.notes)).setText("Fast and friendly");
        interact.findViewById(R.id.update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        // The review is stored as the first Participation, about ADA's account, with the
        // reviewer's display name put before the notes.
        JsonObject review = server.storage.all("Participation").get(0);
        assertEquals(adaId, review.get("participantId").getAsLong());
        assertEquals("Review left by Alan Turing: Fast and friendly", review.get("review").getAsString());
        assertEquals(2, server.storage.all("Participation").size());
        // ADA's account started with numRatings 0 and cumRatings 0, so one rating of 4 gives
        // numRatings 1 and a rating of 4 / 1 = 4.
        JsonObject ada = server.storage.find("UserProfile", "name", ADA);
        assertEquals(1, ada.get("numRatings").getAsInt());
        assertEquals(4, ada.get("rating").getAsFloat(), 0);

        dialog.findViewById(R.id.creatorLinearLayout).performClick();
        interact = ShadowDialog.getLatestDialog();
        // radioViewProfile starts the main screen limited to that person; the flag and ADA's id
        // are left in UserAccount for it to read.
        interact.findViewById(R.id.radioViewProfile).performClick();
        interact.findViewById(R.id.update).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("UserAccount", 0).getBoolean("only_another_persons_activity", false));
        assertEquals(adaId, app.getSharedPreferences("UserAccount", 0).getLong("another_persons_account", 0));

        // The offer header opens the offer details screen, with currentOffer set to the thread's
        // offer.
        dialog.findViewById(R.id.offerLinearLayout).performClick();
        assertEquals(OfferDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(bikeId, (long) OfferDetailsActivity.currentOffer.getKey().getId());
    }

    @Test
    public void theBannerShowsAndBackGoesToTheMainOrDetailsScreen() throws Exception {
        signIn(ALAN);
        ChatActivity activity = openChat();
        ViewGroup ads = activity.findViewById(R.id.adsLinearLayout);
        // After setup the banner container holds exactly one AdView.
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);

        // With the flag set, back goes to the offer details screen. The second back goes to the
        // main screen, so the first back clears the flag.
        MyApplication.returnToOfferDetails = true;
        activity.onBackPressed();
        assertEquals(OfferDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        signIn(ADA);
        thread(ADA, ALAN, "Alan Turing", "alan-reg", bikeId, 1000, 0);
        // Whitespace only is empty once trimmed, so nothing reaches the server or the local store.
        send(openThread(openChat(), 0), "   ");
        assertEquals("Message was empty!", ShadowToast.getTextOfLatestToast());
        // A count of 0 makes serverMessages return on its first read.
        assertEquals(0, serverMessages(ALAN, 0).size());
        assertEquals(0, count(DataProvider.getMessagesUri(), null));
    }

    @Test
    public void anImageOfExactlyTwoChunksGoesOutInTwoWithTheTextOnce() throws Exception {
        signIn(ADA);
        thread(ADA, ALAN, "Alan Turing", "alan-reg", bikeId, 1000, 0);
        Dialog dialog = openThread(openChat(), 0);
        // Reusing the send button's listener lets the runnable send with this thread's addressing.
        SendMessageListener listener = (SendMessageListener) shadowOf((View) dialog.findViewById(R.id.send_btn)).getOnClickListener();
        // The test expects 6000 characters to make exactly two chunks, so each chunk holds 3000.
        String image = new String(new char[6000]).replace('\0', 'Q');
        ShadowLog.clear();
        // run is called directly on the test thread, so every chunk has been sent when it returns.
        new SendChunksRunnable(listener, image, "Here it is").run();
        List<String> chunks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rou")) {
            // Each chunk logs "index/last text" under the tag Rou. Only 1/1 carries the text, so
            // the text goes out once.
            if (item.msg.matches("\\d+/\\d+ .*")) chunks.add(item.msg);
        }
        assertEquals(Arrays.asList("0/1 ", "1/1 Here it is"), chunks);
        JsonArray relayed = serverMessages(ALAN, 1);
        assertEquals(1, relayed.size());
        // The server holds the two chunks joined back into the full 6000-character image.
        assertEquals(image, relayed.get(0).getAsJsonObject().get("img").getAsString());
    }

    @Test
    public void aThreadWhoseOfferWasDeletedSaysSoAndKeepsItsOfferId() throws Exception {
        signIn(ADA);
        thread(ADA, ALAN, "Alan Turing", "alan-reg", bikeId, 1000, 0);
        // No offer with id 999999 is stored. This thread is the newer one (time 2000), so it is
        // row 0.
        thread(ADA, ALAN, "Alan Turing", "alan-reg", 999999, 2000, 0);
        ChatActivity activity = openChat();
        View gone = ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
        assertEquals("Loading offer failed.  It may have been deleted.", text(gone, R.id.offerTitleTextView));

        Dialog dialog = openThread(activity, 0);
        // With no offer loaded, the dialog hides the offer header.
        assertEquals(View.GONE, dialog.findViewById(R.id.offerLinearLayout).getVisibility());
        send(dialog, "Still there?");
        // The message still carries 999999 as message_offer_id, so the thread's offer id survives
        // the failed load.
        assertEquals(999999, serverMessages(ALAN, 1).get(0).getAsJsonObject().get("message_offer_id").getAsLong());
    }

    @Test
    public void aReviewIsRefusedWithoutAnOptionWhenTooShortOrWhenOneWasLeftAlready() throws Exception {
        // A dateLeftReview on ALAN's server account makes the app treat a review as already left.
        server.storage.find("UserProfile", "name", ALAN).addProperty("dateLeftReview", "1700000000000");
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 0);
        Dialog dialog = openThread(openChat(), 0);
        dialog.findViewById(R.id.creatorLinearLayout).performClick();
        Dialog interact = ShadowDialog.getLatestDialog();
        // Submitting with no option chosen is the first thing refused.
        interact.findViewById(R.id.update).performClick();
        assertEquals("Please select an option first!", ShadowToast.getTextOfLatestToast());
        interact.findViewById(R.id.radio2).performClick();
        ((RatingBar) interact.findViewById(R.id.ratingBar1)).setRating(2);
        ((TextView) interact.findViewById(R.id.notes)).setText(" ok  ");
        // " ok  " is refused as too short. "Late and rude" then passes that check and reaches the
        // already-reviewed check.
        interact.findViewById(R.id.update).performClick();
        assertEquals("Review too short!", ShadowToast.getTextOfLatestToast());
        ((TextView) interact.findViewById(R.id.notes)).setText("Late and rude");
        interact.findViewById(R.id.update).performClick();
        assertEquals("It looks like you've already left a review for this offer.", ShadowToast.getTextOfLatestToast());
        // Each refusal leaves the dialog open and stores no participation.
        assertTrue(interact.isShowing());
        assertTrue(server.storage.all("Participation").isEmpty());
    }

    @Test
    public void aFirstMessageFromSomeoneNewShowsInBothChatLists() throws Exception {
        // Sent before ALAN's device has any thread, so the row can appear only through the main
        // screen's polling.
        MessageSender.sendMessage("Hello", "", "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, bikeId);
        signIn(ALAN);
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.menuChatList);
        ViewGroup mainRows = main.findViewById(R.id.container);
        // idleUntil gives the poll up to 5000 ms to add the row.
        assertTrue(MainScreen.idleUntil(() -> mainRows.getChildCount() == 1, 5000));
        assertEquals("Ada Lovelace", text(mainRows.getChildAt(0), R.id.account1));

        // A message from a new sender, sent after ADA's, so its thread is newest and is expected
        // at row 0 of ChatActivity's list.
        MessageSender.sendMessage("Hi", "", "bob-reg", "alan-reg", "Bob", "Alan Turing", "bob@gmail.example", ALAN, 0);
        ViewGroup rows = openChat().findViewById(R.id.container);
        assertTrue(MainScreen.idleUntil(() -> rows.getChildCount() == 2, 5000));
        assertEquals("Bob", text(rows.getChildAt(0), R.id.account1));
    }

    @Test
    public void aThreadOpenedAsItsNewMessageArrivesStaysRead() throws Exception {
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 0);
        ChatActivity activity = openChat();
        // The message is sent after the list opens and before the thread is tapped.
        MessageSender.sendMessage("Still for sale?", "", "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, bikeId);
        openThread(activity, 0);
        // A count of 2 shows the new message was added to the thread; is_unread 0 shows the thread
        // stayed read.
        assertEquals(1, count(DataProvider.getContentUri(), "email = ? and count = 2 and is_unread = 0", ADA));
    }

    @Test
    public void addOfferInTheChatListsMenuAddsAnOfferOfTheUserAndOpensIt() throws Exception {
        // The device gets a location before the add-offer flow runs.
        MainScreen.placeDeviceAt(MainScreen.LAT, MainScreen.LON);
        signIn(ADA);
        shadowOf(openChat()).clickMenuItem(R.id.menuAddOffer);
        ShadowLooper.idleMainLooper();
        // The details screen is started from MainActivity.currentActivity, and currentOffer is the
        // offer just stored under ADA's user name.
        assertEquals(OfferDetailsActivity.class.getName(), shadowOf(MainActivity.currentActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.storage.find("Offer", "userName", ADA).getAsJsonObject("key").get("id").getAsLong(), (long) OfferDetailsActivity.currentOffer.getKey().getId());
    }

    @Test
    public void aMessageTheServerCannotTakeIsReportedAsNotSent() throws Exception {
        // With the server stopped the send fails. Its error toast is posted to the main looper and
        // runs on the idle call below.
        server.stop();
        MessageSender.sendMessage("Hello", "", "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, bikeId);
        ShadowLooper.idleMainLooper();
        assertEquals("An error occurred sending the message.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMainScreensChatTappedAgainAsItClosesOpensAgain() throws Exception {
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", 0, 1000, 0);
        MainActivity main = mainScreen();
        shadowOf(main).clickMenuItem(R.id.menuChatList);
        ViewGroup rows = main.findViewById(R.id.container);
        // The row appears through the main screen's polling, so the test waits for it.
        assertTrue(MainScreen.idleUntil(() -> rows.getChildCount() == 1, 5000));
        rows.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        Dialog first = ShadowDialog.getLatestDialog();
        // Dismissed and tapped again without idling, so the second tap lands while the first
        // dialog is still closing; a new dialog must show.
        first.dismiss();
        rows.getChildAt(0).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.dismiss();
        // Idling after the second dismiss lets its close run before teardown.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theMainScreensChatAboutAListedOfferShowsTheOffer() throws Exception {
        MainScreen.placeDeviceAt(MainScreen.LAT, MainScreen.LON);
        signIn(ALAN);
        thread(ALAN, ADA, "Ada Lovelace", "ada-reg", bikeId, 1000, 0);
        MainActivity main = mainScreen();
        // Waits up to 20 s for the main screen's offer list to load, so the bike is among the
        // listed offers when the chat opens.
        assertTrue(MainScreen.idleUntil(() -> !MainActivity2.offers.isEmpty(), 20000));
        shadowOf(main).clickMenuItem(R.id.menuChatList);
        ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0).performClick();
        // chatDialogOpen is set once the dialog is up; the offer header is then visible with the
        // bike's title.
        assertTrue(MainScreen.idleUntil(() -> MainActivity2.chatDialogOpen, 20000));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.offerLinearLayout).getVisibility());
        assertEquals("Mountain bike, barely used", text(dialog, R.id.offerTitleTextView));
    }
}
