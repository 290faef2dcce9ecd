package base;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens' base: an AppCompatActivity that can show an indeterminate progress over its content.
 */
public class HostActivity extends AppCompatActivity {
    private ProgressBar progress;

    /** Shows (true) or hides (false) a spinning progress in the middle of the screen. */
    public void setLoading(boolean loading) {
        if (progress == null) {
            progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progress, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
