package cyralix.servo;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import tickets.TicketResponse;

/**
 * The offer's photo list: a tapped photo is shown on its own, as large as the screen allows.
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
        Bitmap bitmap = photo.getUrl() != null ? MyApplication.bitmapCacheByUrl.get(photo.getUrl())
                : MyApplication.bitmapCacheById.get(photo.getKey().getId() * -1L);
        if (bitmap == null) return;
        ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(activity).setView(image).setPositiveButton(android.R.string.ok, null).show();
    }
}
