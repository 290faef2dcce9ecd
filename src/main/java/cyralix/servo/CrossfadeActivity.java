package cyralix.servo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cyralix.offeria.R;

/**
 * The About screen that the options menus open: the app's name and what it does.
 */
public class CrossfadeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crossfade);
    }
}
