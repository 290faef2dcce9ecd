/*
 * Starts MainActivity under Robolectric and checks that it records itself in the static
 * MainActivity.currentActivity and that its layout holds the fragment container, which the main
 * screen's tests rely on.
 */
package cyralix.servo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cyralix.offeria.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsOnTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(activity, MainActivity.currentActivity);
        assertNotNull(activity.findViewById(R.id.fragment_container));
    }
}
