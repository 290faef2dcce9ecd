package cyralix.servo;

import android.app.Application;

/**
 * The application: holds the state that the screens share.
 */
public class MyApplication extends Application {
}
