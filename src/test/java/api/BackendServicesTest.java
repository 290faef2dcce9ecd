/*
 * Runs the search, followers, review and payment clients against an in-process replacement server
 * that is started anew for each test, and checks what they return for seeded and newly added data.
 * Each test first points MyApplication.serverUrl at that server, so every client built afterwards
 * takes its root URL from it. The server is stopped after each test, so no test reaches another
 * test's server. Records are added through AppHelper, whose results are awaited with get() before
 * the listings are read.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.ItemPage;
import app.model.UserProfile;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import cyralix.servo.AppHelper;
import cyralix.servo.MyApplication;

import java.util.ArrayList;
import java.util.List;

import offerdata.OfferList;
import offers.Offer;
import payment.PaymentClient;
import purchase.PaymentRequest;
import reviewapi.ReviewService;
import reviewdata.ReviewList;
import transactions.TransactionRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ReplacementServer;

/** The service clients against the replacement server: the rules the screens' jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {
    private ReplacementServer server;

    /**
     * serverUrl is set here, before any test builds a client, because the clients read their root
     * URL from it when they are built.
     */
    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start(0);
        MyApplication.serverUrl = server.getUrl();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Titles in the order the server returned them; a page with no items list gives an empty list,
     * so assertions can compare against List.of without a null check.
     */
    private static List<String> titles(OfferList page) {
        List<String> titles = new ArrayList<>();
        if (page.getItems() != null) for (Offer offer : page.getItems()) titles.add(offer.getTitle());
        return titles;
    }

    @Test
    public void searchFindsOffersWithinTheDistanceByKeywordAndCategoryGroupInPages() throws Exception {
        SearchApi api = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).setCached(true).build();
        // The seed: seven offers within 10 miles of this point (the surfboard is 30 miles away), nearest first.
        OfferList near = api.searchOffers(0, 10, 37.42, -122.08, 0, "   ", 0).withCondition(0).execute();
        // A blank keyword and category 0 filter nothing, so the test expects all seven nearby
        // offers on one page, with no next-page token.
        assertEquals(7, near.getItems().size());
        assertEquals("Mountain bike, barely used", near.getItems().get(0).getTitle());
        // 415 is the bike's stored type code, inside the 300-499 goods range that category 400
        // selects below.
        assertEquals(Integer.valueOf(415), near.getItems().get(0).getType());
        assertNull(near.getNextPageToken());
        // Keyword matching ignores case: "BIKE" finds the one title containing "bike".
        assertEquals(List.of("Mountain bike, barely used"), titles(api.searchOffers(0, 10, 37.42, -122.08, 0, "BIKE", 0).execute()));
        // 400 is the "Selling Goods" group: codes 300-499; 200 is "Providing Services".
        assertEquals(List.of("Mountain bike, barely used", "Free moving boxes", "Vintage record player", "Wanted: used textbooks"),
                titles(api.searchOffers(0, 10, 37.42, -122.08, 0, "", 400).execute()));
        // withPhotos(false) does not exclude offers that have photos: "Guitar lessons" appears
        // here and also in the photo-only list below.
        assertEquals(List.of("Guitar lessons for beginners", "House cleaning"),
                titles(api.searchOffers(0, 10, 37.42, -122.08, 0, "", 200).withPhotos(false).execute()));
        // withPhotos(true) keeps four of the seven offers, and they come from both category
        // groups.
        assertEquals(List.of("Mountain bike, barely used", "Guitar lessons for beginners", "Free moving boxes", "Vintage record player"),
                titles(api.searchOffers(0, 10, 37.42, -122.08, 0, "", 0).withPhotos(true).execute()));

        // Added offers are found, 25 a page.
        for (int i = 0; i < 30; i++) {
            // All thirty offers share one point and type 400, so the distance and category filters
            // keep every one of them and only the keyword decides.
            Offer offer = new Offer().setTitle("Lamp " + i).setType(400).setLatitude(40.0f).setLongitude(-100.0f);
            api.addOffer(offer.setUserName("alan@gmail.example")).execute();
        }
        // The first argument is the page index and the second the distance. Page 0 holds 25 of the
        // 30 matches, and the token "1" names the next page.
        OfferList first = api.searchOffers(0, 1, 40.0, -100.0, 0, "lamp", 0).execute();
        assertEquals(25, first.getItems().size());
        assertEquals("1", first.getNextPageToken());
        // The creator id the server gave the added offers' author; it is used next as a creator
        // filter.
        Long alan = first.getItems().get(0).getCreatorId();
        // Page 1 filtered by that creator holds the remaining 30 - 25 = 5. Being the last page, it
        // has no token.
        OfferList second = api.searchOffers(1, 1, 40.0, -100.0, alan, "lamp", 0).execute();
        assertEquals(5, second.getItems().size());
        assertNull(second.getNextPageToken());
        // An id one past the creator's matches nothing, which shows that the 0 passed earlier
        // means no creator filter.
        assertEquals(0, api.searchOffers(0, 1, 40.0, -100.0, alan + 1, "lamp", 0).execute().getItems().size());
    }

    @Test
    public void participationsListTheParticipantsAndTheReviewsOfAnAccount() throws Exception {
        FollowersApi followers = new FollowersApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
        // insert returns the stored profile with its key, and that key's id is the user in both
        // records below.
        UserProfile ada = followers.insert(new UserProfile().setName("ada@gmail.example").setCreatorName("Ada")).execute();
        UserProfile alan = followers.getAccountByEmail("alan@gmail.example").execute();
        // The bike is found by keyword near its seed point. Its key id ties both records to the
        // offer.
        Offer bike = new SearchApi.Builder(new NetHttpTransport(), new GsonFactory(), null).build()
                .searchOffers(0, 1, 37.422, -122.0841, 0, "bike", 0).execute().getItems().get(0);
        Long bikeId = bike.getKey().getId();

        // Same user and participant, an amount and selected false make this a bid. get() waits for
        // the add to finish so that later listings see it.
        TransactionRecord bid = new TransactionRecord().setUserId(ada.getKey().getId()).setParticipantId(ada.getKey().getId())
                .setOfferId(bikeId).setAmount(200f).setSelected(false);
        AppHelper.addParticipation(bid).get();
        // A rating and review text make this record ADA's review of ALAN's account.
        TransactionRecord review = new TransactionRecord().setUserId(ada.getKey().getId()).setParticipantId(alan.getKey().getId())
                .setOfferId(bikeId).setRating(5f).setReview("Great bike");
        AppHelper.addParticipation(review).get();

        // The offer's creator is listed first and the bidder second, and the bidder's entry
        // carries the bid amount as its dollar value.
        ItemPage participants = followers.listParticipants().addParam("offerId", bikeId).execute();
        assertEquals("alan@gmail.example", participants.getItems().get(0).getName());
        assertEquals("ada@gmail.example", participants.getItems().get(1).getName());
        assertEquals(200f, participants.getItems().get(1).getDollarValue(), 0f);
        // Only the record with review text is listed among ALAN's reviews; the bid is not.
        ReviewList reviews = new ReviewService.Builder(new NetHttpTransport(), new GsonFactory(), null).build()
                .listReviews(alan.getKey().getId()).execute();
        assertEquals(1, reviews.getItems().size());
        assertEquals("Great bike", reviews.getItems().get(0).getText());

        // Removing the bidder's participation leaves only the creator in the offer's list.
        AppHelper.removeParticipation(participants.getItems().get(1).getParticipation()).get();
        assertEquals(1, followers.listParticipants().addParam("offerId", bikeId).execute().getItems().size());
    }

    @Test
    public void onlyAPaidCardTokenIsCharged() throws Exception {
        PaymentClient client = new PaymentClient.Builder(new NetHttpTransport(), new GsonFactory(), null).build();
        // The two requests differ only in token, with the same amount of 500. The server charges
        // the paid-card token and declines the other.
        assertEquals("SUCCESS", client.purchase(new PaymentRequest().setAmount(500).setToken("tok_paid_1")).execute().getStatus());
        assertEquals("DECLINED", client.purchase(new PaymentRequest().setAmount(500).setToken("tok_1")).execute().getStatus());
    }
}
