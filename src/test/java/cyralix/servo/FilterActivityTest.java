/*
 * Tests the search filters screen as reached from the main screen. It shows the values saved in
 * "UserAccount" prefs and writes edited ones back on Search before restarting MainActivity. Clear
 * resets the values, invalid input gets a Warning dialog with nothing saved, and pasted
 * shared-offer text becomes a lookup of that offer. openFromMainScreen presses the real button or
 * menu item, takes the intent MainActivity starts, stops the main screen and builds FilterActivity
 * from that intent. One test then runs the restarted main screen against ReplacementServer and
 * expects only the matching offer back.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cyralix.offeria.R;
import server.ReplacementServer;

/** The search filters screen, opened from the main screen's "Search Filters" button or menu item. */
@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
    /** The device stands by the seed offers (the shared LocationProvider keeps what earlier tests set). */
    @org.junit.Before
    public void placeDevice() {
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(MainScreen.LAT);
        here.setLongitude(MainScreen.LON);
        // The LocationProvider is a shared instance, so this position holds for whatever reads it
        // during the test.
        LocationProvider.getInstance().onLocationChanged(here);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0);
    }

    private static FilterActivity openFromMainScreen() {
        return openFromMainScreen(false);
    }

    /** Starts the main screen, picks its "Search Filter" menu item or presses its "Search Filters" button, and opens the screen it asks for. */
    private static FilterActivity openFromMainScreen(boolean menu) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the main screen's posted start-up work run before anything is clicked.
        ShadowLooper.idleMainLooper();
        if (menu) shadowOf(main.get()).clickMenuItem(R.id.menuSearchFilter);
        else find(main.get().getWindow().getDecorView(), "Search Filters").performClick();
        // The intent is captured rather than followed, and passing it on keeps whatever extras the
        // main screen added.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Stopping the main screen matches it going to the background when the filters open.
        main.pause().stop();
        FilterActivity filters = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return filters;
    }

    /**
     * Searches depth first for the first Button whose text matches exactly. It returns null when
     * there is none, so a missing button makes the following performClick fail the test.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(FilterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(FilterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void search(FilterActivity activity) {
        find(activity.getWindow().getDecorView(), "Search").performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheSavedFiltersAndSearchesWithTheNewOnes() throws Exception {
        // Saved before the screen opens, because the screen reads them when it is created.
        prefs().edit().putInt("number_of_miles", 100).putString("default_zipcode", "98052")
                .putString("description_filter", "lamp").putString("notes_filter", "red")
                .putString("amount_filter", "50").putString("compare_filter", "<")
                .putBoolean("only_my_activity", true).putBoolean("subscribed_to_topic", true)
                .putBoolean("only_with_photos", true).putInt("category_filter", 200).putInt("condition_filter", 1).commit();
        FilterActivity activity = openFromMainScreen();

        assertEquals("Within X miles radius: ", text(activity, R.id.textView1));
        assertEquals("100", text(activity, R.id.editDays));
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals("98052", text(activity, R.id.editZipcode));
        assertEquals("lamp", text(activity, R.id.editDescription));
        assertEquals("red", text(activity, R.id.editNotes));
        assertEquals("50", text(activity, R.id.editAmount));
        // The saved "<" shows as the compare spinner's third entry.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
        // The stored category 200 shows as "Providing Services"; picking position 2 later saves
        // 400.
        assertEquals("Providing Services", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals("New", ((Spinner) activity.findViewById(R.id.spinnerCondition)).getSelectedItem());
        // only_my_activity drives the onlyVerified box.
        assertTrue(((CheckBox) activity.findViewById(R.id.onlyVerified)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.subscribeToTopic)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.onlyWithPhotos)).isChecked());

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(900);
        // An empty zip code is accepted, unlike the four digits refused further down.
        type(activity, R.id.editZipcode, "");
        type(activity, R.id.editDescription, "bike");
        ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(2);
        ((CheckBox) activity.findViewById(R.id.onlyVerified)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.onlyWithPhotos)).setChecked(false);
        // Set beforehand so the check below shows that Search clears it.
        MyApplication.flagS = true;
        search(activity);

        assertEquals(900, prefs().getInt("number_of_miles", 0));
        assertEquals("bike", prefs().getString("description_filter", null));
        assertEquals(400, prefs().getInt("category_filter", 0));
        assertFalse(prefs().getBoolean("only_my_activity", true));
        assertTrue(MyApplication.flagP);
        assertFalse(MyApplication.flagS);
        // Search asks for MainActivity and finishes itself rather than returning a result.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // The restarted main screen searches the replacement server with the saved filters (from the
        // seed offers' position).
        ReplacementServer server = ReplacementServer.start(0);
        MyApplication.serverUrl = server.getUrl();
        MyApplication.placesRequested = true; // as after the list was shown once
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, restart).setup();
            // Polls at most 300 times with 100 ms apart, about 30 seconds, idling the looper each
            // round so results posted to the main thread arrive. If nothing comes, the title check
            // fails.
            for (int i = 0; i < 300 && MainActivity2.offers.isEmpty(); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            // Paused before the server stops, so the screen does not keep talking to it.
            main.pause();
        } finally {
            server.stop();
        }
        // Only the bike matches (the first main screen's search may have answered too, with the same filters).
        java.util.Set<String> titles = new java.util.HashSet<>();
        // A set, so the same offer returned by two searches counts once.
        for (offers.Offer offer : MainActivity2.offers) titles.add(offer.getTitle());
        assertEquals(java.util.Collections.singleton("Mountain bike, barely used"), titles);
    }

    @Test
    public void clearResetsTheFiltersAndHelpExplainsSharedOffers() {
        // Non-default values, so Clear has something to reset.
        prefs().edit().putInt("number_of_miles", 100).putString("description_filter", "bike")
                .putBoolean("only_with_photos", true).putInt("category_filter", 200).commit();
        FilterActivity activity = openFromMainScreen(true);

        find(activity.getWindow().getDecorView(), "Clear").performClick();
        // Clear puts 250 back and, as the prefs checks show, saves the reset values at once.
        assertEquals("250", text(activity, R.id.editDays));
        assertEquals("", text(activity, R.id.editDescription));
        assertEquals("All Categories", ((Spinner) activity.findViewById(R.id.spinner2)).getSelectedItem());
        assertEquals(250, prefs().getInt("number_of_miles", 0));
        assertEquals("", prefs().getString("description_filter", null));
        assertFalse(prefs().getBoolean("only_with_photos", true));
        assertEquals(0, prefs().getInt("category_filter", -1));

        // The "?" help mentions the 'OfferiaID:' marker, the one
        // sharedOfferTextSearchesForThatOffer pastes.
        find(activity.getWindow().getDecorView(), "?").performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("'OfferiaID:'"));
    }

    /** Searches with the typed field value and expects the warning, nothing saved and no restart. */
    private static void assertRefused(int field, String value, String warning) {
        FilterActivity activity = openFromMainScreen();
        // A snapshot of every pref before typing; comparing the whole map afterwards proves the
        // refused search wrote nothing.
        Map<String, ?> saved = prefs().getAll();
        type(activity, field, value);
        search(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals(warning, shadowOf(dialog).getMessage().toString());
        assertEquals(saved, prefs().getAll());
        // No started activity means the main screen was not restarted.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusesKeywordsLongerThan30Characters() {
        // The value is exactly 31 characters, one over the limit.
        assertRefused(R.id.editDescription, "a keyword text of 31 characters", "Keywords cannot be longer than 30 characters.");
    }

    @Test
    public void refusesARadiusOutOfRange() {
        // 4 and 2501 sit one step outside the accepted 5 to 2500; each call opens a fresh screen.
        assertRefused(R.id.editDays, "4", "Distance radius should be at least 5 mile.");
        assertRefused(R.id.editDays, "2501", "Distance radius should be smaller than or equal to 2500 miles.");
    }

    @Test
    public void refusesAZipCodeOtherThan5Characters() {
        // One digit short of the five required.
        assertRefused(R.id.editZipcode, "9805", "Invalid default zip code.  Zip code must be 5 digits.");
    }

    @Test
    public void sharedOfferTextSearchesForThatOffer() {
        FilterActivity activity = openFromMainScreen();
        EditText keywords = activity.findViewById(R.id.editDescription);
        keywords.setText("Have a look at this offer! OfferiaID:1234567890123456 Offeria");
        // The keyboard's search action starts the search without the Search button.
        keywords.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowLooper.idleMainLooper();

        // The number after OfferiaID: is taken as the offer to show.
        assertEquals(1234567890123456L, MyApplication.lastTimestamp);
        // The keyword filter is saved empty, so the pasted text is not kept as a keyword.
        assertEquals("", prefs().getString("description_filter", null));
        assertTrue(activity.isFinishing());
    }
}
