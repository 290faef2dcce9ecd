/*
 * Fills the pager of the activity_screen_slide layout with SlidePageFragment pages built from
 * positions 0 to 2. The state pager adapter creates each page on demand. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page in view is resumed.
 */
package cyralix.servo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cyralix.offeria.R;

/**
 * The privacy policy screen: a pager over the SlidePageFragment pages (privacy policy, advertising
 * policy, feedback).
 */
public class ScreenSlideActivity extends AppCompatActivity {
    /**
     * The page count the adapter reports. Positions run from 0 to NUM_PAGES - 1, and each one is
     * passed to SlidePageFragment.newInstance.
     */
    private static final int NUM_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentStatePagerAdapter(
                getSupportFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return SlidePageFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        });
    }
}
