/*
 * Checks that messages sent from one account reach another account's device through a sync with an
 * in-process ReplacementServer. They should end up as one conversation thread and as rows of the
 * messages fragment. setUp points MyApplication.serverUrl at the server before MainActivity is
 * built. It also makes AsyncTask work run on the calling thread, so sync() can block on its future
 * and then drain the main looper.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Random;

import app.model.UserProfile;
import cyralix.offeria.R;
import server.ReplacementServer;
import sync.MessageSync;

@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {
    /**
     * One address per simulated device; the single app instance plays both by switching the
     * signed-in account.
     */
    private static final String ADA = "ada@gmail.example", ALAN = "alan@gmail.example";
    private ReplacementServer server;
    private Context app;
    private ContentResolver store;

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(0);
        MyApplication.serverUrl = server.getUrl();
        app = RuntimeEnvironment.getApplication();
        store = app.getContentResolver();
        // Runnable::run as executor runs each paused AsyncTask's background work at once on the
        // calling thread, so nothing is left waiting on another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Built only after serverUrl is set, so anything the main screen starts talks to this
        // test's server.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one must be stopped here.
        server.stop();
    }

    private void signIn(String email) {
        // The account is stored as a profile whose name is the email, in the same "UserAccount"
        // prefs the test later writes message_from_email into.
        AppHelper.saveAccountToPrefs(app.getSharedPreferences("UserAccount", 0), new UserProfile().setName(email));
    }

    private boolean sync() throws Exception {
        // A one-element array because the lambda may only capture effectively final locals; it
        // stays false if the callback never runs.
        boolean[] success = {false};
        MessageSync.sync(app, ok -> success[0] = ok).get();
        // get() only waits for the background work; idling the main looper delivers whatever it
        // posted, so the callback has set the flag before it is read.
        ShadowLooper.idleMainLooper();
        return success[0];
    }

    @Test
    public void messagesSentByAdaReachAlansThreadThroughTheSync() throws Exception {
        // A fixed seed keeps the picture the same on every run. 3000 bytes encode to 4000 Base64
        // characters plus the line breaks DEFAULT inserts, so the split at 3000 below leaves just
        // over 1000 characters for the second chunk.
        byte[] picture = new byte[3000];
        new Random(1).nextBytes(picture);
        String image = Base64.encodeToString(picture, Base64.DEFAULT);
        // Ada's device: a picture in two chunks (as SendChunksRunnable sends it), then a text
        signIn(ADA);
        // The prefixes 0/1: and 1/1: give each chunk's place. The text rides with the last chunk,
        // and the final 7 is the offer id asserted on the thread.
        MessageSender.sendMessage("", "0/1:" + image.substring(0, 3000), "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, 7);
        // The &, % and + are characters that form encoding treats specially; the row text must
        // come back unchanged.
        MessageSender.sendMessage("Look & see: 100% +1", "1/1:" + image.substring(3000), "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, 7);
        MessageSender.sendMessage("Bye", "", "ada-reg", "alan-reg", "Ada Lovelace", "Alan Turing", ADA, ALAN, 7);

        // Alan's device (an empty store) syncs twice: the second sync finds nothing new
        store.delete(DataProvider.getMessagesUri(), null, null);
        // Emptying both tables plays Alan's fresh device, so everything read afterwards arrived
        // through the sync.
        store.delete(DataProvider.getContentUri(), null, null);
        signIn(ALAN);
        assertTrue(sync());
        // The second sync must also report success, and the counts below show it added no
        // duplicates.
        assertTrue(sync());
        try (Cursor thread = store.query(DataProvider.getContentUri(), null, null, null, null)) {
            assertEquals(1, thread.getCount());
            thread.moveToFirst();
            assertEquals(ADA, thread.getString(thread.getColumnIndex("email")));
            assertEquals(ALAN, thread.getString(thread.getColumnIndex("my_email")));
            assertEquals("Ada Lovelace", thread.getString(thread.getColumnIndex("name")));
            assertEquals("ada-reg", thread.getString(thread.getColumnIndex("reg_id")));
            assertEquals(7, thread.getLong(thread.getColumnIndex("offer_id")));
            // Three sends but a count of 2: the two picture chunks become one message.
            assertEquals(2, thread.getInt(thread.getColumnIndex("count")));
            // Alan has not opened the thread yet.
            assertEquals(1, thread.getInt(thread.getColumnIndex("is_unread")));
        }

        // The thread's messages, oldest first, with the joined picture
        app.getSharedPreferences("UserAccount", 0).edit().putString("message_from_email", ADA).commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MessagesFragment fragment = new MessagesFragment();
        // commitNow attaches the fragment before returning, so its adapter exists on the next
        // line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListAdapter rows = fragment.getListAdapter();
        assertEquals(2, rows.getCount());
        Cursor first = (Cursor) rows.getItem(0);
        // The whole encoded image on the oldest row shows the chunks were joined in order.
        assertEquals(image, first.getString(first.getColumnIndex("img")));
        TextView text = rows.getView(0, null, fragment.getListView()).findViewById(R.id.msg_text);
        assertEquals("Look & see: 100% +1", text.getText().toString());
        text = rows.getView(1, null, fragment.getListView()).findViewById(R.id.msg_text);
        assertEquals("Bye", text.getText().toString());
    }
}
