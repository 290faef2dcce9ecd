package cyralix.servo;

import android.util.Log;
import android.widget.LinearLayout;

class AdLoaderRunnable
        implements Runnable
{
    final ChatActivity activity;
    final LinearLayout layout;

    /**
     * Creates a fresh ad view on each run, replacing activity.adView, and requests an ad. The view
     * is added to layout later by AdLoadListener.
     */
    @Override
    public void run()
    {
        final e5.f_2 adRequest = new e5.f_2.a_2().c();

        activity.adView = new e5.i_2(ChatActivity.activity);
        activity.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        final e5.g_2 adSize = activity.buildAdSize();
        activity.adView.setAdSize(adSize);

        // Request ad.
        activity.adView.b(adRequest);

        Log.i("Rou", "In loadAdMobBanner() 2");
        activity.adView.setAdListener(new AdLoadListener(AdLoaderRunnable.this));
    }

    AdLoaderRunnable(ChatActivity chatActivity, LinearLayout adsLinearLayout)
    {
        this.activity = chatActivity;
        this.layout = adsLinearLayout;
    }
}
