package cyralix.servo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.FileOutputStream;

import cyralix.offeria.R;

/**
 * The camera screen: shows the preview and takes up to "maxAllowedPhotos" pictures. Each picture is
 * saved to "imageUri" and added, scaled to at most "maxDimension" pixels, to
 * MyApplication.bitmapList. It finishes with RESULT_OK once the last allowed picture is taken, or on
 * back after at least one picture; back without a picture leaves RESULT_CANCELED.
 */
public class CustomCameraSeriesActivity extends Activity implements Camera.PictureCallback {
    private Uri imageUri;
    private int maxAllowedPhotos;
    private int maxDimension;
    private int taken;
    private Camera camera;
    private CameraPreview preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera_series);
        imageUri = getIntent().getParcelableExtra("imageUri");
        maxAllowedPhotos = getIntent().getIntExtra("maxAllowedPhotos", 1);
        // 200 is what the callers that pass it ask for.
        maxDimension = getIntent().getIntExtra("maxDimension", 200);
        findViewById(R.id.button_capture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                camera.takePicture(null, null, CustomCameraSeriesActivity.this);
            }
        });
    }

    /** CameraPreview releases its camera with its surface, so each resume needs a new one. */
    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        preview = new CameraPreview(this, camera);
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);
    }

    @Override
    protected void onPause() {
        ((FrameLayout) findViewById(R.id.camera_preview)).removeView(preview);
        super.onPause();
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        try {
            FileOutputStream out = new FileOutputStream(imageUri.getPath());
            out.write(data);
            out.close();
        } catch (Exception e) {
            Log.e("Rou", "Unable to save image", e);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        float scale = Math.min(1f, (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        MyApplication.bitmapList.add(Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true));
        if (++taken >= maxAllowedPhotos) {
            setResult(RESULT_OK);
            finish();
        } else {
            camera.startPreview();
        }
    }

    @Override
    public void onBackPressed() {
        if (taken > 0) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }
}
