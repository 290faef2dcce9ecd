/*
 * Runs MainActivity2's OffersLoadTask against each search format the replacement server answers,
 * and checks what lands in the shared MainActivity2.offers list. Every load goes through load,
 * which waits for the task's result and then drains the main looper, so the UI-side follow-up has
 * happened before any assertion. The inherited setup has already started the server and cleared
 * shared state; openMainScreen then empties the server's own offers, so only retailer answers fill
 * the list.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cyralix.offeria.R;

/** OffersLoadTask on each retailer's answer format: items, none, repeats, and a request that fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RetailerScreen.KnownPlaces.class)
public class RetailerParsersTest extends RetailerScreen {
    /** Searches in each format the task dispatches on, keywords to be appended; Ticketmaster lists events. */
    private static final String EBAY = "https://svcs.ebay.com/services/search/FindingService/v1?OPERATION-NAME=findItemsAdvanced&keywords=",
            TICKETMASTER = "https://app.ticketmaster.com/discovery/v2/events.json?apikey=YOUR_TICKETMASTER_API_KEY&keyword=",
            WALMART = "https://developer.api.walmart.com/api-proxy/service/affil/product/v2/search?publisherId=YOUR_PUBLISHER_ID&numItems=25&start=1&query=",
            AMAZON = "https://webservices.amazon.com/onca/xml?Service=AWSECommerceService&Operation=ItemSearch&Keywords=",
            JCPENNEY = "https://api.jcpenney.com/v1/search?q=",
            RAKUTEN = "https://productsearch.linksynergy.com/productsearch?token=YOUR_TOKEN&keyword=";

    @Before
    public void openMainScreen() {
        clearOffers();
        startMain();
    }

    @Test
    public void eachFormatAddsItsItemsAndARepeatedItemOnlyOnce() throws Exception {
        // Every format but the event one: a kitchen search adds two items in answer order, and a
        // skillet search finds only the skillet already listed, so the task returns false, the
        // list stays at two and the no-more toast shows.
        for (String search : new String[]{EBAY, WALMART, AMAZON, JCPENNEY, RAKUTEN}) {
            MainActivity2.offers.clear();
            assertTrue(search, load(search + "kitchen"));
            assertEquals(search, List.of("Cast iron skillet", "Ceramic coffee mug set"), titles());
            assertEquals(search, 29.0f, MainActivity2.offers.get(0).getPrice(), 0.001f);
            assertFalse(search, load(search + "skillet"));
            assertEquals(search, 2, MainActivity2.offers.size());
            assertEquals("No more results!", ShadowToast.getTextOfLatestToast());
        }
        // Two formats in a row append rather than replace, and the event, second in the list,
        // carries its own price and latitude.
        MainActivity2.offers.clear();
        assertTrue(load(RAKUTEN + "yoga"));
        assertTrue(load(TICKETMASTER + "jazz"));
        assertEquals(List.of("Yoga mat", "Jazz at the Pier"), titles());
        assertEquals(25.5f, MainActivity2.offers.get(1).getPrice(), 0.001f);
        assertEquals(36.9741, MainActivity2.offers.get(1).getLatitude(), 1e-4);
    }

    @Test
    public void eachFormatWithoutItemsAddsNothing() throws Exception {
        // Offers are never cleared inside this loop, so each empty check also shows that no
        // earlier format added anything.
        for (String search : new String[]{EBAY, TICKETMASTER, WALMART, AMAZON, JCPENNEY, RAKUTEN}) {
            assertFalse(search, load(search + "snowmobile"));
            assertTrue(search, MainActivity2.offers.isEmpty());
        }
        assertEquals(activity.getString(R.string.noPlacesNearby), ((TextView) activity.findViewById(R.id.PlacesListLabel)).getText().toString());
    }

    @Test
    public void aFailedRequestIsTriedThreeTimesThenGivesNoResults() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system pick a free port; each request is answered 503 with length -1,
        // meaning no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        MyApplication.thirdPartyHost = "http://localhost:" + failing.getAddress().getPort();
        try {
            assertFalse(load(WALMART + "kitchen"));
        } finally {
            failing.stop(0);
        }
        // One load produced three counted requests before the task gave up with false.
        assertEquals(3, tries.get());
        assertTrue(MainActivity2.offers.isEmpty());
    }

    /**
     * get() blocks until the background result, the task's more-results flag, is ready; idling the
     * main looper afterwards runs what the task posted there, such as the toast and label the
     * tests read.
     */
    private boolean load(String url) throws Exception {
        boolean more = main.new OffersLoadTask().execute(url).get();
        ShadowLooper.idleMainLooper();
        return more;
    }
}
