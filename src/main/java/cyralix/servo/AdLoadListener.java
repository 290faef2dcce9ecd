/*
 * Receives load events for the banner that one AdLoaderRunnable run started. On a successful load
 * it moves that AdView into the runnable's layout, but only while ads are still enabled. Failures
 * and impressions are only logged.
 */
package cyralix.servo;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class AdLoadListener extends AdListener
{
    /**
     * Gives access to both the layout to fill and the ChatActivity whose adView field holds the
     * banner.
     */
    final AdLoaderRunnable owner;

    AdLoadListener(AdLoaderRunnable adLoaderRunnable)
    {
        super();
        this.owner = adLoaderRunnable;
    }

    @Override
    public void onAdLoaded()
    {
        Log.i("Rou", "In loadAdMobBanner() onAdLoaded()");

        // Only show if the setting is still on
        // and the ad view exists
        if (!MyApplication.adsEnabled ||
                owner.activity.adView == null)
        {
            // The banner stays detached when ads were switched off, or adView was cleared, while
            // the load was in flight.
            Log.i("Rou", "In loadAdMobBanner() not showing");
            return;
        } else
        {
            Log.i("Rou", "Banner adapter class name: " +
                    owner.activity.adView.getResponseInfo().getMediationAdapterClassName());
        }

        // Clearing first means a banner from an earlier load is replaced rather than placed beside
        // the new one.
        owner.layout.removeAllViews();
        owner.layout.addView(owner.activity.adView);
        owner.activity.adView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadErr)
    {
        Log.i("Rou", "In ChatActivity loadAdMobBanner() onAdFailedToLoad() " + loadErr.getMessage());
    }

    @Override
    public void onAdOpened()
    {
    }

    @Override
    public void onAdClosed()
    {
    }

    @Override
    public void onAdImpression()
    {
        Log.i("Rou", "In loadAdMobBanner() onAdImpression()");
    }

    @Override
    public void onAdClicked()
    {
    }
}
