/*
 * Builds a new banner AdView for the chat screen, stores it in the activity's adView field, sizes
 * it to the screen width and starts a load. It then attaches an AdLoadListener that places the
 * banner once it arrives. ChatActivity posts this runnable to the ad layout, so it runs on the UI
 * thread.
 */
package cyralix.servo;

import android.util.Log;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class AdLoaderRunnable
        implements Runnable
{
    final ChatActivity activity;
    final LinearLayout layout;

    @Override
    public void run()
    {
        final AdRequest adRequest = new AdRequest.Builder().build();

        activity.adView = new AdView(ChatActivity.activity);
        activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // buildAdSize gives an anchored adaptive banner as wide as the screen in dp.
        final AdSize adSize = activity.buildAdSize();
        activity.adView.setAdSize(adSize);

        // Request ad.
        activity.adView.loadAd(adRequest);

        Log.i("Rou", "In loadAdMobBanner() 2");
        activity.adView.setAdListener(new AdLoadListener(AdLoaderRunnable.this));
    }

    AdLoaderRunnable(ChatActivity chatActivity, LinearLayout adsLinearLayout)
    {
        this.activity = chatActivity;
        this.layout = adsLinearLayout;
    }
}
