/*
 * Exercises the series camera screen under Robolectric the way its callers start it. The intent
 * carries a target file Uri, a photo limit and an optional maximum dimension. Each capture click
 * adds a scaled bitmap to the shared MyApplication.bitmapList. The activity finishes with
 * RESULT_OK once the limit is reached, or on back after at least one photo. The size hint in setUp
 * makes the shadow camera's empty JPEG decode as 640x480, which gives the scaling checks fixed
 * numbers to work from.
 */
package cyralix.servo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import cyralix.offeria.R;

@RunWith(RobolectricTestRunner.class)
public class CustomCameraSeriesActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File file;

    @Before
    public void setUp() {
        // Lives in the temporary folder, so each test starts without it and can check that a
        // capture wrote it.
        file = new File(folder.getRoot(), "servo_20260101_120000.jpg");
        // ShadowCamera delivers an empty JPEG; ShadowBitmapFactory looks up the size of decoded
        // bytes under their text, here "" (Uri.EMPTY): make it a 640x480 picture.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.EMPTY, 640, 480);
    }

    /** Started as the callers start it; a null maxDimension is the one OfferDetailsActivity leaves out. */
    private Activity start(int maxAllowedPhotos, Integer maxDimension) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomCameraSeriesActivity.class);
        intent.putExtra("imageUri", Uri.fromFile(file));
        intent.putExtra("maxAllowedPhotos", maxAllowedPhotos);
        // A null leaves the extra out entirely, so the activity falls back to its own default.
        if (maxDimension != null) intent.putExtra("maxDimension", maxDimension);
        // The callers empty the shared list before they start the camera.
        MyApplication.bitmapList.clear();
        return Robolectric.buildActivity(CustomCameraSeriesActivity.class, intent).setup().get();
    }

    private void takePicture(Activity activity) {
        // The tests assert right after this call, so they rely on the picture being handled before
        // performClick returns.
        activity.findViewById(R.id.button_capture).performClick();
    }

    @Test
    public void chatTakesOnePhotoOfAtMost200Pixels() {
        Activity activity = start(1, 200);
        ViewGroup previewFrame = activity.findViewById(R.id.camera_preview);
        // The preview has to be attached to the frame before any picture can be taken.
        assertTrue(previewFrame.getChildAt(0) instanceof CameraPreview);

        takePicture(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, MyApplication.bitmapList.size());
        // 640x480 scaled so the longer side is 200 gives 200 wide and 480*200/640 = 150 high,
        // keeping the aspect ratio.
        assertEquals(200, MyApplication.bitmapList.get(0).getWidth());
        assertEquals(150, MyApplication.bitmapList.get(0).getHeight());
        assertTrue(file.exists());
    }

    @Test
    public void offerTakesUpToItsLimitScaledToTheDefault() {
        // OfferDetailsActivity passes no maxDimension.
        Activity activity = start(2, null);

        takePicture(activity);
        // One of two allowed photos is taken, so the screen stays open for the next.
        assertFalse(activity.isFinishing());
        takePicture(activity);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, MyApplication.bitmapList.size());
        // With no maxDimension passed, the second picture is still 200 wide, so the default limit
        // is also 200.
        assertEquals(200, MyApplication.bitmapList.get(1).getWidth());
    }

    @Test
    public void backWithoutAPictureCancelsAndAfterOneKeepsIt() {
        Activity activity = start(1, 200);
        activity.onBackPressed();
        // Back before any capture cancels and leaves the list empty.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(MyApplication.bitmapList.isEmpty());

        // Starting again clears the list, so the single picture counted below is this run's.
        activity = start(5, 200);
        takePicture(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, MyApplication.bitmapList.size());
    }
}
