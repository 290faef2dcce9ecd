/*
 * Binds list-row views for a SimpleAdapter: text gets HTML formatting and an optional highlight, a
 * LinearLayout row gets a read or unread background, and image views are filled according to the
 * type of the row's data. Images named by an id are fetched through TicketService on AsyncTasks
 * and kept in MyApplication.bitmapCacheById. pendingIds drops repeat requests, and each
 * ImageView's tag records the id it shows, so a late result does not land on a reused row. A
 * sender load blocks on the static doneSignal latch until its fetch ends, while picture URLs go
 * through bitmapCacheByUrl and AppHelper.ImageLoadTask.
 */
package cyralix.servo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import tickets.OfferImageResponse;
import tickets.TicketResponse;
import ticketapi.TicketService;
import offers.Offer;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

import cyralix.offeria.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class PlaceViewBinder implements SimpleAdapter.ViewBinder {

    /**
     * Only views whose ids are in this set are bound; setViewValue returns false for the rest, so
     * SimpleAdapter applies its default binding.
     */
    Set<Integer> viewIds;
    /**
     * Created only for sender loads. Each loader counts down the latch that was current when it was
     * created, if any; counting down a latch already at zero has no effect.
     */
    static CountDownLatch doneSignal;
    PlaceViewBinder(Set<Integer> viewIds) {
        this.viewIds = viewIds;
    }
    PlaceViewBinder(int subjectViewId, int contentViewId, int imageViewId) {
        viewIds = new HashSet<Integer>();
        viewIds.add(subjectViewId);
        viewIds.add(contentViewId);
        viewIds.add(imageViewId);
    }

    /**
     * Order matters, because a sent id gets the person icon even when negative. For example, -5
     * not sent gives the camera, 7 in readIds gives the delivery icon, and 7 otherwise gives the
     * new-offer icon.
     */
    private static int imageResourceFor(Long id) {
        if (MyApplication.sentIds.contains(id)) {
            return R.drawable.person_small;
        } else if (id < 0) {
            return R.drawable.camera;
        } else if (MyApplication.readIds.contains(id)) {
            return R.drawable.ic_delivery_offeria;
        } else {
            return R.drawable.ic_offeria_new;
        }
    }

    /**
     * Shown while a fetch runs: the person icon for sent ids, the faded camera otherwise.
     */
    private static int placeholderFor(Long id) {
        if (MyApplication.sentIds.contains(id)) {
            return R.drawable.person_small;
        } else {
            return R.drawable.camera_faded;
        }
    }

    private static void applyCachedImage(ImageView imageView, Long id, boolean forSender) {
        if (imageView == null) {
            return;
        }
        if (forSender && !imageView.getTag().equals(id)) {
            // The view has been bound to another id in the meantime.
            return;
        }
        Bitmap cached = MyApplication.bitmapCacheById.get(id);
        // A null entry, left by a failed fetch or a missing key, shows the fallback icon from
        // imageResourceFor.
        if (cached == null) {
            imageView.setImageResource(imageResourceFor(id));
        } else {
            imageView.setImageBitmap(cached);
        }
    }

    /**
     * Cache hits, including null entries left by failed fetches, are applied at once with no new
     * fetch. Misses show a placeholder and start a ticket or offer loader; sender loads then block
     * until the loader's background fetch counts down the latch.
     */
    public static void loadTicketImage(ImageView view, Long id, boolean forSender) {
        if (MyApplication.bitmapCacheById.containsKey(id)) {
            if (view != null)
                view.setTag(id);
            applyCachedImage(view, id, false);
            return;
        }
        if (view != null) {
            view.setImageResource(placeholderFor(id));
            // The tag records which id this view now shows (a cached id sets it too, above), so a
            // late result for a reused row can be detected.
            view.setTag(id);
        }
        // A fetch for this id is already pending.
        if (!forSender && !MyApplication.sentIds.contains(id) && MyApplication.pendingIds.contains(id)) {
            Log.i("Rou", "Duplicate offer ticket request ignored");
            return;
        }
        // Reached for new ids, and always for sender loads and sent ids, which skip the duplicate
        // check.
        MyApplication.pendingIds.add(id);

        if (forSender) {
            // The latch must exist before the loader is built, because each loader copies
            // doneSignal in its field initializer; a loader built earlier keeps its own latch or
            // null.
            doneSignal = new CountDownLatch(1);
        }
        // For example, id -12 fetches ticket 12, and its result is cached under -12 again.
        if (id < 0) {
            // negative ids are tickets
            new TicketImageLoader(view).execute(id * -1);
        } else {
            new OfferImageLoader(view).execute(id);
        }
        if (forSender) {
            try {
                Log.i("Rou", "UI doneSignal.getCount()=" + doneSignal.getCount());
                Log.i("Rou", "UI Thread.getId() = " + Thread.currentThread().getId());
                doneSignal.await();  // wait until the fetch has completed
                // Sender loads recheck the tag, since the view may have been rebound while
                // waiting.
                applyCachedImage(view, id, true);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        return;
    }

    /**
     * Fetches one ticket by its positive id, then on the UI thread decodes and caches its picture
     * under the negative id. Non-person tickets are scaled to the banner width, and the view is
     * updated only if its tag still holds this id.
     */
    static class TicketImageLoader extends AsyncTask<Long, Void, TicketResponse> {
        ImageView target;
        Long ticketId;
        final CountDownLatch signal = doneSignal;

        public TicketImageLoader(ImageView view) {
            target = view;
        }

        @Override
        protected TicketResponse doInBackground(Long... ticketIds) {
            Log.i("Rou", "doInBackground Thread.getId() = " + Thread.currentThread().getId());
            ticketId = ticketIds[0];
            TicketService.Builder builder = RequestHelper.configureRequest(new TicketService.Builder(new NetHttpTransport(), new GsonFactory(), null));
            builder.setApplicationName(MyApplication.currentTag);
            TicketService service = builder.build();
            TicketResponse response = null;
            try {
                response = service.getTicket(ticketId).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Counted down also after a failed fetch, so a blocked sender load resumes.
            if (signal != null) {
                signal.countDown();
                Log.i("Rou", "doInBackground doneSignal.getCount()=" + signal.getCount());
            }
            return response;
        }

        @Override
        protected void onPostExecute(TicketResponse response) {
            // A null entry is cached, so later loads of this id take the cache path and show the
            // fallback icon instead of refetching.
            if (response == null || response.getPicture() == null || response.getPicture().isEmpty()) {
                Log.w("Rou", "Received a null ticket");
                MyApplication.bitmapCacheById.put(ticketId * -1, null);
                return;
            }

            byte[] byteBuffer = Base64.decode(response.getPicture(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length);
            // DENSITY_NONE keeps the bitmap from being rescaled for screen density when drawn.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            Log.i("Rou", "Received ticket response ticketId: " + ticketId);
            if (!MyApplication.sentIds.contains(ticketId * -1)) {
                double scale = 1f;
                LinearLayout linearLayout = MyApplication.bannerLayout;
                int elelW = linearLayout.getWidth();
                // Width-fit scale: a 400-pixel-wide picture in a 1080-pixel banner gives 2.7, so a
                // 300-pixel height becomes 810.
                scale = elelW * 1d / bitmap.getWidth();
                Log.i("Rou", "bitmapW=" + bitmap.getWidth() + " elelW=" + elelW + " scale=" + scale);
                if (scale < 0.01) {  // layout width can be zero momentarily, don't scale then
                    scale = 1;
                }

                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int)(bitmap.getWidth() * scale), (int)(bitmap.getHeight() * scale),
                        true   // filtering
                        );
                // A row reused for another id meanwhile keeps that id's picture.
                if (target != null && Long.valueOf(ticketId * -1).equals(target.getTag()))
                    target.setImageBitmap(resizedBitmap);
                // When offerIdByTicket holds assigneeId for this id, the list grows to fit. For example,
                // retryCount 400, height 600 and badgeCount 50 give 400 + 600 + 30 - 50 = 980.
                if (MyApplication.assigneeId.equals(MyApplication.offerIdByTicket.get(ticketId * -1))) {
                    int draggableSpace = MyApplication.badgeCount;
                    MyApplication.retryCount = MyApplication.retryCount + resizedBitmap.getHeight() + 30 - draggableSpace;
                    ListView listView = MyApplication.listView;
                    // The list height is still tracked in retryCount when the list view is absent.
                    if (listView != null) {
                        ViewGroup.LayoutParams lp = listView.getLayoutParams();
                        lp.height = MyApplication.retryCount;
                        MyApplication.listView.setLayoutParams(lp);
                    }
                }
                Log.i("Rou", "Final bitmap height for ticketId " + ticketId + " = " + resizedBitmap.getHeight());
                Log.i("Rou", "Final listview height=" + MyApplication.retryCount);

                MyApplication.bitmapCacheById.put(ticketId * -1, resizedBitmap);
            } else {
                Log.i("Rou", "It's a person ticket");
                // Person tickets keep their decoded size.
                MyApplication.bitmapCacheById.put(ticketId * -1, bitmap);
                if (target != null && Long.valueOf(ticketId * -1).equals(target.getTag()))
                    target.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Fetches the first ticket listed for an offer and caches its decoded picture, or null, under
     * the offer id from the background thread. It updates no view itself, so rows show the image
     * on a later bind.
     */
    static class OfferImageLoader extends AsyncTask<Long, Void, OfferImageResponse> {
        Long offerId;
        final CountDownLatch signal = doneSignal;
        public OfferImageLoader(ImageView view) {
        }

        @Override
        protected OfferImageResponse doInBackground(Long... offerIdParams) {
            Log.i("Rou", "doInBackground Thread.getId() = " + Thread.currentThread().getId());
            offerId = offerIdParams[0];
            TicketService.Builder builder = RequestHelper.configureRequest(new TicketService.Builder(new NetHttpTransport(), new GsonFactory(), null));
            builder.setApplicationName(MyApplication.currentTag);
            TicketService service = builder.build();
            OfferImageResponse response = null;
            try {
                // With limit 1, only the first ticket's picture is used.
                response = service.listTickets(offerId).set("limit", 1).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // No items and no picture both cache null, so the offer is not fetched again.
            if (response == null || response.getItems() == null || response.getItems().size() < 1) {
                MyApplication.bitmapCacheById.put(offerId, null);
                Log.i("Rou", "offer image downloaded");
            } else {
                TicketResponse responseItem = response.getItems().get(0);
                if (responseItem.getPicture() == null || responseItem.getPicture().isEmpty()) {
                    MyApplication.bitmapCacheById.put(offerId, null);
                    Log.i("Rou", "offer image downloaded");
                } else {
                    byte[] byteBuffer = Base64.decode(responseItem.getPicture(), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(byteBuffer, 0, byteBuffer.length);
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    MyApplication.bitmapCacheById.put(offerId, bitmap);
                    Log.i("Rou", "offer image downloaded");
                }
            }
            // Counted down after the cache is filled, so a waiting sender load finds the image.
            if (signal != null) {
                signal.countDown();
                Log.i("Rou", "doInBackground doneSignal.getCount()=" + signal.getCount());
            }
            return response;
        }

        @Override
        protected void onPostExecute(OfferImageResponse response) {
            // Clears the pending mark set in loadTicketImage.
            MyApplication.pendingIds.remove(offerId);
        }
    }

    /**
     * A missing or null cache entry shows a placeholder, picked by a marker string in the URL. A
     * fetch starts only when the key is absent, so a key already mapped to null is not fetched
     * again. Cached bitmaps that were recycled are not shown.
     */
    public static void loadPictureUrl(ImageView view, String pictureUrl, boolean waitForImage) {
        if (!MyApplication.bitmapCacheByUrl.containsKey(pictureUrl) || MyApplication.bitmapCacheByUrl.get(pictureUrl) == null) {
            int imageResource = pictureUrl != null && pictureUrl.contains("EBAYPICTURE") ? R.drawable.camera : R.drawable.person_small;
            if (view != null) {
                view.setImageResource(pictureUrl != null && pictureUrl.contains("EBAYPICTURE") ? R.drawable.camera_faded : R.drawable.person_small);
            }
            if (!MyApplication.bitmapCacheByUrl.containsKey(pictureUrl)) {
                new AppHelper.ImageLoadTask(view, imageResource).execute(pictureUrl);
            }
        } else {
            if (view != null && !MyApplication.bitmapCacheByUrl.get(pictureUrl).isRecycled()) {
                view.setImageBitmap(MyApplication.bitmapCacheByUrl.get(pictureUrl));
            }
        }
    }

    /**
     * Goods: offer types 300 to 499.
     */
    boolean isGoodsOffer(Offer value) {
        // Type 300 counts as goods and 500 as neither; 299 falls under services.
        return value.getType() >= 300 && value.getType() < 500;
    }

    /**
     * Services: offer types 100 to 299.
     */
    boolean isServicesOffer(Offer value) {
        return value.getType() >= 100 && value.getType() < 300;
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (!viewIds.contains(view.getId())) {
            return false;
        }

        if (view instanceof TextView) {
            // Newlines become <br> because Html.fromHtml treats them as plain whitespace.
            String textContent = textRepresentation.replace("\n", "<br>");
            if (textContent.contains("\u00A0")) {  // the text between the first two non-breaking spaces gets highlighted
                Spanned spanned = Html.fromHtml(textContent);
                Spannable spannable = new SpannableString(spanned);

                // Background spans coming from the HTML are removed so that only the marker
                // highlight remains.
                BackgroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), BackgroundColorSpan.class);
                for (BackgroundColorSpan span : spans) {
                    spannable.removeSpan(span);
                }
                // For the text a, marker, bc, marker, d, firstEnd is 1 and secondEnd is 4, so the
                // span from 1 to 5 covers both markers and bc.
                int firstEnd = TextUtils.indexOf(spannable, "\u00A0");
                int secondEnd = TextUtils.indexOf(spannable, "\u00A0", firstEnd + 1);

                if (secondEnd < 0) {  // No closing marker
                    secondEnd = spannable.length()-1;
                }

                // firstEnd is -1 when the parsed text holds no marker; the text is then set
                // without a highlight.
                if (firstEnd >= 0 && secondEnd >= 0) {
                    spannable.setSpan(new BackgroundColorSpan(0xFF07BAAD), firstEnd, secondEnd + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((TextView)view).setText(spannable);
            } else {
                ((TextView)view).setText(Html.fromHtml(textContent));
            }
            return true;
        }
        if (view instanceof LinearLayout) {
            // Boolean true tints the row light blue; false, null or any other type leaves it
            // white.
            if (data != null && data.getClass().getSimpleName().equals("Boolean")) {
                boolean read = (Boolean) data;
                if (read) {
                    view.setBackgroundColor(Color.parseColor("#FFEAF7FF"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
                }
            } else {
                view.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            }
            return true;
        }

        // Any bound view that is neither a TextView nor a LinearLayout is taken to be an
        // ImageView; another view type would throw ClassCastException here.
        ImageView imageView = (ImageView) view;
        // Data is dispatched by its simple class name, checked in this order.
        if (data != null && data.getClass().getSimpleName().equals("Bitmap")) {
            Bitmap bitmap = (Bitmap) data;
            if (!bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
            return true;
        } else if (data != null && data.getClass().getSimpleName().equals("Boolean")) {
            Boolean isVisible = (Boolean) data;
            imageView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            return true;
        } else if (data instanceof Offer) {
            // Types are matched in order: an Offer gets its SOLD or UNAVAILABLE badge.
            Offer offer = (Offer) data;
            // A goods offer whose getAvailable() is true shows the sold badge, and a services
            // offer flagged unavailable shows the unavailable badge. bringToFront keeps the badge
            // over the picture, and any other offer hides the view.
            if (isGoodsOffer(offer) && offer.getAvailable() != null && offer.getAvailable()) {
                imageView.setImageResource(R.drawable.sold);
                imageView.setVisibility(View.VISIBLE);
                imageView.bringToFront();
            } else if (isServicesOffer(offer) && offer.isUnavailable() != null && offer.isUnavailable()) {
                imageView.setImageResource(R.drawable.unavailable);
                imageView.setVisibility(View.VISIBLE);
                imageView.bringToFront();
            } else {
                imageView.setVisibility(View.GONE);
            }
            return true;
        } else if (data != null && data.getClass().getSimpleName().equals("Float")) {
            float dp = (Float) data;
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            // Positive values make the image square; zero or less gives 3:4, so a height of 200
            // gives a width of 150.
            if (dp > 0) {
                lp.width = lp.height;  // square image
            } else {
                lp.width = 3 * lp.height / 4;
            }
            imageView.setLayoutParams(lp);
            return true;
        } else if (data != null && data.getClass().getSimpleName().equals("Integer")) {
            // An Integer is taken as a drawable resource id.
            imageView.setImageResource((Integer) data);
            return true;
        } else if (data != null && data.getClass().getSimpleName().equals("Long")) {
            Long id = (Long) data;
            loadTicketImage(imageView, id, false);
            return true;
        } else if (data != null && data.getClass().getSimpleName().equals("String")) {
            String pictureUrl = (String) data;
            loadPictureUrl(imageView, pictureUrl, false);
            return true;
        }
        // Unhandled data types fall back to SimpleAdapter's default binding.
        return false;
    }
}
