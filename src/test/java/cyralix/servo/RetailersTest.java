/*
 * Drives the app end to end against the replacement server: opening a retailer channel from the
 * main list and paging it, geocoding loaded offers, and filling an offer screen's photo rows.
 * Tests seed offers straight into server storage, sign the test account in, open the main screen
 * and then poll with waitFor, because loads run on background threads. One test puts a recording
 * proxy in front of the server, collecting URLs in requests, so it can check which third-party
 * pages the app asked for.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cyralix.offeria.R;
import offers.Offer;
import tickets.TicketResponse;

/** The retailer jobs: a retailer channel's items, geocoding, and retailer photos on an offer's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RetailerScreen.KnownPlaces.class)
public class RetailersTest extends RetailerScreen {
    @Test
    public void retailerChannelListsItsItemsOnceThenNoMoreResultsOnTheNextPage() throws Exception {
        // Set up before the channel opens, so all of the channel's third-party requests pass
        // through the recorder.
        HttpServer recorder = recordRequests();
        ListView list = enterWalmartChannel();
        // Nine offers in the shared list and nine adapter rows: the channel's first page is listed
        // exactly once.
        waitFor("the retailer's items", () -> MainActivity2.offers.size() == 9 && list.getAdapter().getCount() == 9);
        assertTrue(titles().containsAll(List.of("LED desk lamp", "Yoga mat", "Bluetooth speaker")));
        assertEquals("https://www.walmart.com/ip/3101?affp1=offeria", MainActivity2.offers.get(0).getUrl());

        // Selecting the last row, letting the list settle for a second and then reporting an idle
        // scroll asks for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The WALMART search asks for 25 items from start=1, so the next page starts at 1 + 25 =
        // 26.
        waitFor("the next page", () -> requests.stream().anyMatch(r -> r.contains("walmart") && r.contains("start=26")));
        waitFor("no more results", () -> "No more results!".equals(ShadowToast.getTextOfLatestToast()));
        // The next page adds nothing, so the count stays at nine.
        assertEquals(9, MainActivity2.offers.size());
        recorder.stop(0);
    }

    @Test
    public void aTwoWordKeywordReachesTheWalmartChannelWhole() throws Exception {
        // The channel's search takes this saved filter; only the lamp matching shows that both
        // words arrive together as one keyword.
        prefs().putString("description_filter", "home lighting").commit();
        enterWalmartChannel();
        waitFor("the desk lamp", () -> titles().equals(List.of("LED desk lamp")));
    }

    /** Lists the Walmart channel (as after a search from the filter screen) and taps it. */
    private ListView enterWalmartChannel() throws InterruptedException {
        // With the seed offers gone the channel is the only listed offer, so its row sits right
        // after the list's headers.
        clearOffers();
        server.storage.put("Offer", JsonParser.parseString("{\"title\": \"Walmart\", \"description\": \"Home lighting and more\", \"type\": 500,"
                + " \"status\": 500, \"isRetailer\": true, \"accessToken\": \"wm-token\", \"creatorId\": \"77\", \"latitude\": 47.674,"
                + " \"longitude\": -122.12}").getAsJsonObject(), null);
        signIn();
        // Set before the screen opens; stopServer resets it after the test.
        MyApplication.flagP = true;
        // Starts the load of the server's offers that waitFor then polls for.
        startMain().onRetrievePlaces(null);
        waitFor("the channel", () -> titles().contains("Walmart"));
        ListView list = activity.findViewById(R.id.PlacesList);
        // Taps the first row below the headers, the channel's, which opens it and starts its item
        // search.
        shadowOf(list).performItemClick(list.getHeaderViewsCount());
        return list;
    }

    @Test
    public void offersAreGeocodedAndTheDefaultZipCodeSetsTheSearchPosition() throws Exception {
        // The only place name the Geocoder shadow will resolve in this test.
        KnownPlaces.places.put("94043", address(37.4220, -122.0841));
        clearOffers();
        server.storage.put("Offer", JsonParser.parseString("{\"title\": \"Garden chairs\", \"type\": 400, \"status\": 0, \"bidCount\": 0,"
                + " \"price\": 40.0, \"latitude\": 37.43, \"longitude\": -122.09}").getAsJsonObject(), null);
        signIn();
        // The default zip code and a 50-mile radius drive the first load; the garden chairs lie
        // close to the 94043 position.
        prefs().putString("default_zipcode", "94043").putInt("number_of_miles", 50).commit();
        MainActivity2 main = startMain();
        main.onRetrievePlaces(null);
        waitFor("the offers near 94043", () -> titles().contains("Garden chairs"));

        main.new OffersLoadTask().execute("https://svcs.ebay.com/services/search/FindingService/v1?OPERATION-NAME=findItemsAdvanced&keywords=kitchen").get();
        // Items arrive without positions and are placed afterwards in the background, so the test
        // waits until every offer has a latitude.
        waitFor("the eBay items geocoded", () -> MainActivity2.offers.stream().allMatch(o -> o.getLatitude() != null));
        Offer skillet = MainActivity2.offers.stream().filter(o -> "Cast iron skillet".equals(o.getTitle())).findFirst().get();
        Offer mugs = MainActivity2.offers.stream().filter(o -> "Ceramic coffee mug set".equals(o.getTitle())).findFirst().get();
        // The skillet's latitude differs from the only KnownPlaces entry, while the mugs' equals
        // the 94043 entry.
        assertEquals(41.8858, skillet.getLatitude(), 1e-4);
        assertEquals(37.4220, mugs.getLatitude(), 1e-4);
        // Waits until no row's text contains "unavailable" and there is one row per offer.
        waitFor("the rows' distances", () -> rows().stream().noneMatch(r -> r.contains("unavailable")) && rows().size() == MainActivity2.offers.size());

        // A place neither geocoder knows: a tap on its row places it at the code's default position.
        main.new OffersLoadTask().execute("https://svcs.ebay.com/services/search/FindingService/v1?OPERATION-NAME=findItemsAdvanced&keywords=compass").get();
        ListView list = activity.findViewById(R.id.PlacesList);
        waitFor("the compass's row", () -> rows().size() == MainActivity2.offers.size());
        // The compass is last because each load appends to the list.
        Offer compass = MainActivity2.offers.get(MainActivity2.offers.size() - 1);
        // Header count plus the last row's index is the compass's row.
        shadowOf(list).performItemClick(list.getHeaderViewsCount() + rows().size() - 1);
        assertEquals("Location could not be determined.  A default location has been used.", ShadowToast.getTextOfLatestToast());
        // Within 1e-4 of the 47.6740 fix that startServer gives LocationProvider.
        assertEquals(47.67399, compass.getLatitude(), 1e-4);
    }

    @Test
    public void anOfferNoGeocoderPlacesDoesNotStopTheGeocodingOfTheOffersAfterIt() throws Exception {
        KnownPlaces.places.put("94043", address(37.4220, -122.0841));
        signIn();
        MainActivity2 main = startMain();
        String search = "https://svcs.ebay.com/services/search/FindingService/v1?OPERATION-NAME=findItemsAdvanced&keywords=";
        main.new OffersLoadTask().execute(search + "compass").get();
        main.new OffersLoadTask().execute(search + "kitchen").get();
        // The compass, loaded first, stays unplaced; skip(1) leaves it out, so the wait checks
        // only that the kitchen items after it still get positions.
        waitFor("the kitchen items geocoded", () -> MainActivity2.offers.size() > 1
                && MainActivity2.offers.stream().skip(1).allMatch(o -> o.getLatitude() != null));
    }

    @Test
    public void anEbayDealShowsItsPicturesAndConditionAndAnEventItsWideImages() throws Exception {
        // An offer with an item id and a thumbnail URL; its screen should show three full-size
        // pictures plus the category and condition text fetched for the item.
        Offer deal = new Offer().setType(400).setLatitude(47.674f).setLongitude(-122.12f).setTitle("LED desk lamp")
                .setUrl("https://www.ebay.com/itm/3101").setItemId(3101L).setImageUrl("https://i.ebayimg.com/thumbs/images/g/3101-0.jpg");
        deal.set("saveAmount", 5L);
        showPhotos(deal, "https://i.ebayimg.com/images/g/3101-0.jpg", "https://i.ebayimg.com/images/g/3101-1.jpg",
                "https://i.ebayimg.com/images/g/3101-2.jpg");
        waitFor("the condition", () -> "Home".equals(deal.getCategory()));
        assertEquals("Used: Dimmable desk lamp with a flexible arm and USB port.", deal.get("conditionDescription"));

        // An event given only its id still gets its one wide image.
        showPhotos(new Offer().setType(417).setLatitude(36.974f).setLongitude(-122.03f).setTitle("Jazz at the Pier")
                .setUrl("https://www.ticketmaster.com/event/G5vYZ4kLq2").setId("G5vYZ4kLq2"), "https://s1.ticketm.net/dam/a/G5vYZ4kLq2/1024.jpg");

        // Space-separated image URLs, trailing space included, become two photos in the same
        // order.
        showPhotos(new Offer().setType(400).setLatitude(47.674f).setLongitude(-122.12f).setTitle("Yoga mat")
                .setUrl("https://www.amazon.com/dp/B000003106").setImageUrls("https://images-na.ssl-images-amazon.com/images/I/3106-0.jpg "
                        + "https://images-na.ssl-images-amazon.com/images/I/3106-1.jpg "),
                "https://images-na.ssl-images-amazon.com/images/I/3106-0.jpg", "https://images-na.ssl-images-amazon.com/images/I/3106-1.jpg");
    }

    /**
     * Written by the recorder's handler threads while the test thread streams it, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Sends the third-party requests through a recorder on the way to the replacement server. */
    private HttpServer recordRequests() throws IOException {
        HttpServer recorder = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        recorder.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Forwards path and query to the replacement server with the first value of each
            // request header, then relays its status code and body.
            HttpURLConnection forward = (HttpURLConnection) new URL(server.getUrl() + exchange.getRequestURI()).openConnection();
            exchange.getRequestHeaders().forEach((name, values) -> forward.setRequestProperty(name, values.get(0)));
            byte[] answer = forward.getInputStream().readAllBytes();
            exchange.sendResponseHeaders(forward.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        recorder.start();
        // From here on the app's third-party requests reach the recorder instead of the server.
        MyApplication.thirdPartyHost = "http://localhost:" + recorder.getAddress().getPort();
        return recorder;
    }

    /** Opens the offer's screen as a row tap does and waits for its photo rows to show these pictures. */
    private void showPhotos(Offer offer, String... pictures) throws InterruptedException {
        // The details screen reads its offer from this static field, so it is set before the
        // activity is built.
        OfferDetailsActivity.currentOffer = offer;
        OfferDetailsActivity details = Robolectric.buildActivity(OfferDetailsActivity.class,
                new Intent().putExtra("hard_start", true)).setup().get();
        waitFor("the photos " + List.of(pictures), () -> {
            List<String> urls = new ArrayList<>();
            // URLs are compared after removing the EBAYPICTURE marker and surrounding spaces;
            // photos is copied because loading may still add to it.
            for (TicketResponse photo : new ArrayList<>(details.photos)) urls.add(photo.getUrl().replace("EBAYPICTURE", "").trim());
            return urls.equals(List.of(pictures));
        });
    }
}
