/*
 * Shared fixture for the retailer tests: each test gets a fresh in-process replacement server that
 * both app base URLs point at, cleared static state and a fixed device position. Helpers then sign
 * a test account in, seed or remove server offers, open the main screen and poll until background
 * work is done. Subclasses seed the server before calling startMain, because the screen loads from
 * the server as it opens, and stopServer closes any opened screen before stopping the server.
 */
package cyralix.servo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import app.model.EntityKey;
import app.model.UserProfile;
import cyralix.offeria.R;
import offers.Offer;
import server.ReplacementServer;

/**
 * For the retailer tests: the replacement server in-process with the app's settings pointed at it, the main
 * screen, waiting on the app's background work, and a platform geocoder that knows only the places a test gives
 * it and otherwise fails as a device without a geocoding backend does (IOException).
 */
abstract class RetailerScreen {
    ReplacementServer server;
    ActivityController<MainActivity> screen;
    MainActivity activity;
    MainActivity2 main;

    /**
     * Port 0 picks a free port. The fields cleared below are static and outlive a test, so each
     * test resets them here.
     */
    @Before
    public void startServer() throws IOException {
        server = ReplacementServer.start(0);
        MyApplication.serverUrl = MyApplication.thirdPartyHost = server.getUrl();
        KnownPlaces.places.clear();
        MainActivity2.offers.clear();
        MyApplication.placesRequested = false;
        // This fix is handed to LocationProvider as the device position; the compass test in
        // RetailersTest expects its default-position latitude within 1e-4 of this 47.6740.
        Location here = new Location("gps");
        here.setLatitude(47.6740);
        here.setLongitude(-122.1215);
        LocationProvider.getInstance().onLocationChanged(here);
    }

    /** Signs Ada in, as the sign-in screen leaves her account in the preferences. */
    static void signIn() {
        // Saved to the same UserAccount preferences file that prefs() edits; the profile's key id
        // and channel are both 5.
        AppHelper.saveAccountToPrefs(RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0), new UserProfile()
                .setName("ada@gmail.example").setCreatorName("Ada").setSendSms(false).setKey(new EntityKey().setId(5L)).setChannel(5L));
    }

    /**
     * Callers chain their puts and must commit before the app can read them.
     */
    static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserAccount", 0).edit();
    }

    /** Removes the seed offers, so that the server lists only the test's own. */
    void clearOffers() {
        // Deletes each stored offer by the numeric id inside its key object.
        for (JsonObject offer : server.storage.all("Offer")) server.storage.remove("Offer", offer.getAsJsonObject("key").get("id").getAsLong());
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Iterates a copy, because background tasks may add to the shared list while the loop
        // runs.
        for (Offer offer : new ArrayList<>(MainActivity2.offers)) titles.add(offer.getTitle());
        return titles;
    }

    /** The distance lines of the list's rows. */
    List<String> rows() {
        ListView list = activity.findViewById(R.id.PlacesList);
        List<String> rows = new ArrayList<>();
        // The adapter is rechecked every round, so a list without one yields an empty result; only
        // Map rows count, and a row lacking placeAddress adds the text "null".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Map) rows.add(String.valueOf(((Map<?, ?>) row).get("placeAddress")));
        }
        return rows;
    }

    static Address address(double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @After
    public void stopServer() {
        // The activity is torn down only if this test opened one; flagP and thirdPartyHost are
        // reset because subclasses change them.
        if (screen != null) screen.pause().stop().destroy();
        MyApplication.flagP = false;
        MyApplication.thirdPartyHost = "";
        server.stop();
    }

    MainActivity2 startMain() {
        // setup() drives the activity through create, start and resume; idling runs the work those
        // steps posted before the fragment is looked up.
        activity = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        ShadowLooper.idleMainLooper();
        return main = (MainActivity2) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Idles the main looper until done holds (at most 30 s). */
    void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock 50 ms, checks the condition, then sleeps 50
        // ms of real time so background threads can progress; the 30 s limit is wall-clock time.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
        }
        fail("timed out waiting for " + what);
    }

    @Implements(Geocoder.class)
    public static class KnownPlaces {
        static final Map<String, Address> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
            if (!places.containsKey(name)) throw new IOException("Service not Available");
            return Collections.singletonList(places.get(name));
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            throw new IOException("Service not Available");
        }
    }
}
