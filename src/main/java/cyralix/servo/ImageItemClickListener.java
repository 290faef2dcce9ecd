package cyralix.servo;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;

import cyralix.offeria.R;
import tickets.TicketResponse;

/**
 * The offer's photo list: a tapped photo opens in the screen's floating viewer (imageViewFloat), centred; Back closes it.
 */
class ImageItemClickListener implements AdapterView.OnItemClickListener {
    final OfferDetailsActivity activity;

    ImageItemClickListener(OfferDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TicketResponse photo = activity.photos.get(position);
        // Pictures from a URL are cached by URL, uploaded ones by their negative ticket id.
        final Bitmap bitmap = photo.getUrl() != null ? MyApplication.bitmapCacheByUrl.get(photo.getUrl())
                : MyApplication.bitmapCacheById.get(photo.getKey().getId() * -1L);
        if (bitmap == null) return;
        activity.thumbBitmap = bitmap;
        // Back shows the button again (onBackPressed); the viewer is drawn once it is laid out.
        activity.findViewById(R.id.fab).setVisibility(View.GONE);
        final View viewer = activity.findViewById(R.id.imageViewFloat);
        viewer.setVisibility(View.VISIBLE);
        viewer.post(new Runnable() {
            @Override
            public void run() {
                activity.updateFloatingImage(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                        (viewer.getWidth() - bitmap.getWidth()) / 2, (viewer.getHeight() - bitmap.getHeight()) / 2);
            }
        });
    }
}
