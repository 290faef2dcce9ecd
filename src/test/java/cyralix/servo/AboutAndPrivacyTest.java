/*
 * Opens the about and privacy screens by explicit intent, as the options menus do, and checks the
 * text they show. The privacy screen is a three-page pager. pageText finds a page by scanning
 * every fragment the activity holds and matching the title in text1, so the lookup does not depend
 * on the order in which the pager created its pages.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cyralix.offeria.R;

/** The screens the options menus open with startActivity(new Intent(activity, X.class)). */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPrivacyTest {
    /**
     * setup runs create, start and resume, so the views exist when the test reads them.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void aboutShowsWhatTheAppDoes() {
        CrossfadeActivity about = open(CrossfadeActivity.class);
        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        assertTrue(text.startsWith("Find offers near you"));
    }

    @Test
    public void privacyPolicyPagesThroughThePolicies() {
        ScreenSlideActivity privacy = open(ScreenSlideActivity.class);
        ViewPager pager = privacy.findViewById(R.id.pager);
        // Each page puts its title "Page n of 3" in text1 and its body in text2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Page 1 of 3", pageText(privacy, "Page 1", android.R.id.text1));
        assertTrue(pageText(privacy, "Page 1", android.R.id.text2).startsWith("Privacy policy"));

        // Moving to the last page makes the pager build that page's fragment. Idling the main
        // looper lets this happen before the lookup runs.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(pageText(privacy, "Page 3", android.R.id.text2).startsWith("Feedback"));
    }

    /** The text of the view id on the shown page whose title starts with title. */
    private static String pageText(ScreenSlideActivity activity, String title, int id) {
        // Returns null when no fragment's title matches, so a check on a missing page fails on the
        // null.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            View view = page.getView();
            if (((TextView) view.findViewById(android.R.id.text1)).getText().toString().startsWith(title)) {
                return ((TextView) view.findViewById(id)).getText().toString();
            }
        }
        return null;
    }
}
