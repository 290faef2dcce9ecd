package cyralix.servo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cyralix.offeria.R;

/**
 * The launcher: hosts the main screen's fragment in R.id.fragment_container.
 */
public class MainActivity extends AppCompatActivity {
    public static Activity currentActivity;
    public static long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        setContentView(R.layout.activity_main);
    }

    /** Opens the sign-in screen. */
    public void onSignInRequested() {
        startActivity(new Intent(this, SplashActivity.class));
    }
}
