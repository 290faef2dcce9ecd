/*
 * Map fragment that reports touches to a listener. onCreateView lays a transparent
 * TouchInterceptLayout over the map's view. That layout calls the TouchListener on each press and
 * release, then dispatches the event as usual, so the map still receives it.
 */
package cyralix.servo;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {

    /**
     * Set through setListener. Until then, onTouch on null throws inside dispatchTouchEvent's try
     * block, is printed, and the event still reaches the map.
     */
    private TouchListener listener;

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts as the container, so if the map's view cannot be created, the overlay is added to
        // the container instead. A null container leaves view null; the cast below then throws, is
        // caught, and null is returned without an overlay.
        View view = container;
        try {
            view = super.onCreateView(inflater, container, savedInstanceState);
        } catch (Exception e){
            e.printStackTrace();
            if (container == null) {
                view = null;
            }
        }
        try {
            FrameLayout frameLayout = new TouchInterceptLayout(getActivity());
            frameLayout.setBackgroundColor(getResources().
                    getColor(android.R.color.transparent));
            ((ViewGroup) view).addView(frameLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e){e.printStackTrace();}
        return view;
    }

    public interface TouchListener {
        public void onTouch();
    }


    public class TouchInterceptLayout extends FrameLayout {

        public TouchInterceptLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        listener.onTouch();
                        break;
                    case MotionEvent.ACTION_UP:
                        listener.onTouch();
                        break;
                }
            }catch(Exception e){e.printStackTrace();}
            return super.dispatchTouchEvent(event);
        }
    }
}
