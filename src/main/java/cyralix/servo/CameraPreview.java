/*
 * Shows a live camera preview. The constructor registers the view for its own surface callbacks.
 * surfaceCreated attaches the camera with a 90-degree display rotation and continuous focus, then
 * starts the preview. surfaceChanged reapplies the picture size and restarts the preview.
 * surfaceDestroyed stops and releases the camera passed in, so the caller must not use it
 * afterwards.
 */
package cyralix.servo;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
private SurfaceHolder holder;
private Camera camera;

public CameraPreview(Context context, Camera camera) {
    super(context);
    this.camera = camera;
    holder = getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
}

public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height){
        try {
            Camera.Parameters parameters = camera.getParameters();
            // The picture size is set to the current preview size, so captured pictures have the
            // preview's dimensions.
            parameters.setPictureSize(parameters.getPreviewSize().width,
             parameters.getPreviewSize().height);
            camera.setParameters(parameters);
            camera.setPreviewDisplay(surfaceholder);
            camera.startPreview();
        } catch(Exception e){
        }
}
public void surfaceCreated(SurfaceHolder surfaceholder){
try {
    Log.i("Rou","Setting up CameraPreview: "+surfaceholder.toString());
    camera.setPreviewDisplay(surfaceholder);
    camera.setDisplayOrientation(90);
    Camera.Parameters parameters = camera.getParameters();
    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    parameters.setPictureSize(parameters.getPreviewSize().width,
    parameters.getPreviewSize().height);
    camera.setParameters(parameters);
    camera.startPreview();
    Log.i("Rou", "Done setting up CameraPreview");
} catch (Exception e){
    e.printStackTrace();
}
}
public void surfaceDestroyed(SurfaceHolder surfaceholder){
try{
    camera.stopPreview();
    camera.release();
} catch (Exception e){e.printStackTrace();}
}

}
